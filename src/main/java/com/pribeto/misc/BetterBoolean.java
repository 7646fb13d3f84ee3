/*
 * Turns loose string or int values into a Boolean, treating common empty or negative markers as
 * false.
 */
package com.pribeto.misc;

public class BetterBoolean {
    private Boolean val;

    public BetterBoolean(String val) {
        // Matching is exact and case-sensitive, so "False" or "no" count as true.
        if (val == null || val.equals("") || val.equals("null") || val.equals("None") || val.equals("none") || val.equals("false") || val.equals("0") || val.equals(0)) {
            this.val = false;
        } else {
            this.val = true;
        }
    }

    public BetterBoolean(int val) {
        if (val == 0) {
            this.val = false;
        } else {
            this.val = true;
        }
    }

    public Boolean toBoolean() {
        return this.val;
    }
}
