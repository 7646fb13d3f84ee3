/*
 * Holds one calendar day as year, month and day numbers plus two strings: total_date_str in
 * zero-padded yyyy-MM-dd form and display_date in a form like "Saturday, March 7". The constructor
 * parses a yyyy-MM-dd string once. next_day and previous_day then step the numbers by hand, change
 * this same instance and return it, and rebuild both strings. calendar_date keeps the date parsed
 * at construction and is not moved by stepping.
 */
package com.pribeto.datatypes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AgendaDate {
    public String display_date;

    Calendar calendar_date;
    int year, month, day;
    String year_str, month_str, day_str;
    public String total_date_str;

    public AgendaDate(String date_string) {
        // display_date is set before parsing. If parsing fails, it holds the input string
        // unchanged, the numbers stay 0 and total_date_str stays null.
        display_date = getDateInAgendaDisplayFormat(date_string);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            calendar_date = Calendar.getInstance();
            calendar_date.setTime(sdf.parse(date_string));
            year = calendar_date.get(Calendar.YEAR);
            month = calendar_date.get(Calendar.MONTH) + 1;
            day = calendar_date.get(Calendar.DAY_OF_MONTH);
            year_str = String.valueOf(year);
            month_str = String.valueOf(month);
            day_str = String.valueOf(day);

            // Zero-pads each part to two digits, so March 7 gives "03" and "07".
            if (month < 10) {
                month_str = "0" + month_str;
            }
            if (day < 10) {
                day_str = "0" + day_str;
            }

            total_date_str = year_str + "-" + month_str + "-" + day_str;
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
    }

    public AgendaDate next_day() {
        if (day == 31) {
            month++;
            day = 1;
            // Roll over from December into January of the next year.
            if (month == 13) {
                month = 1;
                year++;
            }
        } else if ((day == 30 && (month == 4 || month == 6 || month == 9 || month == 11)) || (month == 2 && day == 28 && year % 4 != 0) || (month == 2 && day == 29 && year % 4 == 0)) {
            month++;
            day = 1;
        } else {
            day++;
        }
        year_str = String.valueOf(year);
        month_str = String.valueOf(month);
        day_str = String.valueOf(day);

        if (month < 10) {
            month_str = "0" + month_str;
        }
        if (day < 10) {
            day_str = "0" + day_str;
        }

        total_date_str = year_str + "-" + month_str + "-" + day_str;
        display_date = getDateInAgendaDisplayFormat(total_date_str);
        return this;
    }

    public AgendaDate previous_day() {
        // On the first of a month, picks the previous month's last day. Months 2, 4, 6, 8, 9 and
        // 11 follow 31-day months, March follows February, and 5, 7, 10 and 12 follow 30-day
        // months. So 2016-03-01 gives 2016-02-29.
        if (day == 1) {
            if (month == 1) {
                year--;
                month = 12;
                day = 31;
            } else if (month == 2 || month == 4 || month == 6 || month == 8 || month == 9 || month == 11) {
                month--;
                day = 31;
            } else if (month == 3 && year % 4 == 0) {
                month--;
                day = 29;
            } else if (month == 3 && year % 4 != 0) {
                month--;
                day = 28;
            } else {
                month--;
                day = 30;
            }
        } else {
            day--;
        }
        year_str = String.valueOf(year);
        month_str = String.valueOf(month);
        day_str = String.valueOf(day);

        if (month < 10) {
            month_str = "0" + month_str;
        }
        if (day < 10) {
            day_str = "0" + day_str;
        }

        total_date_str = year_str + "-" + month_str + "-" + day_str;
        display_date = getDateInAgendaDisplayFormat(total_date_str);
        return this;
    }

    /**
     * Reformats with US names, so "2015-03-07" becomes "Saturday, March 7". On a parse failure it
     * prints the stack trace and returns the input as given.
     */
    public String getDateInAgendaDisplayFormat(String date_string) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date date = sdf.parse(date_string);
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
            date_string = sdf2.format(date);
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        return date_string;
    }
}
