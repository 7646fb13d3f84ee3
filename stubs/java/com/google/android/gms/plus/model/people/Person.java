// Stand-in for Google+ Person.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
}
