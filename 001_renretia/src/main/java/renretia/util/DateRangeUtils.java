package renretia.util;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Weeks;
import org.joda.time.Years;

import renretia.model.Filter;
import renretia.model.values.Range;

public class DateRangeUtils {

    /**
     * Zero-based quarter indexes, as returned by getCurrentQuarter.
     */
    public static final int Q1 = 0;
    public static final int Q2 = 1;
    public static final int Q3 = 2;
    public static final int Q4 = 3;

    /**
     * Retrieves the date range for today, e.g. start and end of the day.
     * 
     * @return Date range for today
     */
    public static Range<Date> getToday() {
        return getCurrentDay(new Date());
    }
    
    /**
     * Retrieves the date range for this day, e.g. start and end of the day.
     * 
     * @param date A <tt>Date</tt> object to use as a reference
     * 
     * @return Date range for today
     */
    public static Range<Date> getCurrentDay(Date date) {
        Range<Date> range = new Range<Date>();
        // Both ends are inclusive, running from 00:00:00.000 to 23:59:59.999 in the default time
        // zone.
        Date from = getResetFromDate(date).getTime();
        Date to = getResetToDate(date).getTime();
        
        range.setFrom(from);
        range.setTo(to);
        
        return range;
    }

    /**
     * Retrieves the date range for this week, e.g. Monday until Sunday.
     * 
     * @return Date range for this week
     */
    public static Range<Date> getThisWeek() {
        return getCurrentWeek(new Date());
    }
    
    /**
     * Retrieves the date range for this week, e.g. Monday until Sunday.
     * 
     * @param date A <tt>Date</tt> object to use as a reference
     * 
     * @return Date range for the current week
     */
    public static Range<Date> getCurrentWeek(Date date) {
        Range<Date> range = new Range<Date>();
        Calendar from = getResetFromDate(date);
        // The week starts on Monday whatever the first day of the week in the default locale.
        from.setFirstDayOfWeek(Calendar.MONDAY);
        from.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        
        Calendar to = getResetToDate(date);
        to.setFirstDayOfWeek(Calendar.MONDAY);
        to.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Monday plus 6 days gives Sunday at 23:59:59.999.
        to.add(Calendar.DAY_OF_MONTH, 6);
        
        range.setFrom(from.getTime());
        range.setTo(to.getTime());
        
        return range;
    }
    
    /**
     * Retrieves a date range that indicates a day
     * 
     * @return Date range for the current day
     */
    public static Range<Date> getDayOffset() {
        return getCurrentDay(new Date());
    }
    
    /**
     * Retrieves a date range that indicates a day
     * 
     * @param date A <tt>Date</tt> object to use as a reference
     * @return Date range for the day
     */
    public static Range<Date> getDayOffset(Date date, int days) {
        return getOffset(date, Calendar.DAY_OF_YEAR, days);
    }

    /**
     * A negative offset runs from midnight |offset| periods back to the exact reference instant.
     * For example, -3 with DAY_OF_YEAR starts at midnight three days earlier. A zero or positive
     * offset runs from the instant to 23:59:59.999 of the day offset periods later.
     */
    public static Range<Date> getOffset(Date date, int period, int offset) {
        Range<Date> range = new Range<Date>();
        
        if (offset < 0) {
            Calendar cal = getResetFromDate(date);
            cal.add(period, offset);
            range.setFrom(cal.getTime());
            range.setTo(date);
        } else {
            range.setFrom(date);
            Calendar cal = getResetToDate(date);
            cal.add(period, offset);
            range.setTo(cal.getTime());
        }
        
        return range;
    }
    
    /**
     * Retrieves the date range for the year, e.g. start and end of the year.
     * 
     * @return Date range for this year
     */
    public static Range<Date> getThisYear() {
        return getYear(new GregorianCalendar().get(Calendar.YEAR));
    }
    
    /**
     * Retrieves the date range for the year, e.g. start and end of the year.
     * 
     * @return Date range for the year
     */
    public static Range<Date> getYear(int year) {
        Range<Date> range = new Range<Date>();
        
        // The end is midnight of the next January 1 and is marked as excluded.
        Calendar from = new GregorianCalendar(year, Calendar.JANUARY, 1);
        Calendar to = new GregorianCalendar((year + 1), Calendar.JANUARY, 1);
        
        range.setFrom(from.getTime());
        range.setTo(to.getTime());
        range.setToExcluded(true);
        
        return range;
    }
    
    /**
     * Retrieves the date range for a month. The first millisecond of the month until the
     * first millisecond of the next month, excluded.
     * 
     * @return Date range for a month
     */
    public static Range<Date> getMonth(int year, int month) {
        Range<Date> range = new Range<Date>();
        
        
        // The month is zero-based. The field constructor leaves milliseconds at 0.
        Calendar from = new GregorianCalendar(year, month, 1, 0, 0, 0);
        // For month 11 the value 12 rolls over to January of the next year, because the calendar
        // is lenient.
        Calendar to = new GregorianCalendar(year, (month + 1), 1, 0, 0, 0);
        
        range.setFrom(from.getTime());
        range.setTo(to.getTime());
        range.setFromExcluded(false);
        range.setToExcluded(true);
        
        return range;
    }
    
    /**
     * Retrieves the date range for a day. The first millisecond of the day until the
     * first millisecond of the next day, excluded.
     * 
     * @return Date range for a day
     */
    public static Range<Date> getDay(int year, int month, int day) {
        Range<Date> range = new Range<Date>();
        
        
        Calendar from = new GregorianCalendar(year, month, day, 0, 0, 0);
        // The day past the end of a month rolls into the following month.
        Calendar to = new GregorianCalendar(year, month, (day + 1), 0, 0, 0);
        
        range.setFrom(from.getTime());
        range.setTo(to.getTime());
        range.setFromExcluded(false);
        range.setToExcluded(true);
        
        return range;
    }
    
    /**
     * Retrieves a calendar set to the first millisecond of the given date.
     * 
     * @param date The date
     * @return A Calendar object
     */
    private static Calendar getResetFromDate(Date date) {
        Calendar fromDate = new GregorianCalendar();
        fromDate.setTime(date);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);
        fromDate.set(Calendar.MILLISECOND, 0);
        
        return fromDate;
    }
    
    /**
     * Retrieves a calendar set to the last millisecond of the given date.
     * 
     * @param date The date
     * @return A Calendar object
     */
    private static Calendar getResetToDate(Date date) {
        Calendar toDate = new GregorianCalendar();
        toDate.setTime(date);
        toDate.set(Calendar.HOUR_OF_DAY, 23);
        toDate.set(Calendar.MINUTE, 59);
        toDate.set(Calendar.SECOND, 59);
        toDate.set(Calendar.MILLISECOND, 999);
        
        return toDate;
    }

    /**
     * The end falls on the last whole second of the quarter, 23:59:59.000, and is not marked as
     * excluded.
     */
    public static Range<Date> getQuarter(Date date, int offset) {
        Range<Date> range = new Range<Date>();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        Date from = getQuarterStartDate(calendar, offset).getTime();
        Date to = getQuarterEndDate(calendar, offset).getTime();

        range.setFrom(from);
        range.setTo(to);

        return range;
    }

    public static Calendar getQuarterStartDate(Calendar calendar, int offset) {

        int currentQuarter = getCurrentQuarter(calendar);
        int currentYear = calendar.get(Calendar.YEAR);

        // A negative sum leaves a negative quarter. For example, Q1 with offset -1 gives -1, so
        // month -3 rolls back to October of the previous year. For that reason the year is
        // adjusted only for whole multiples of 4.
        int quarter = (currentQuarter + offset) % 4;
        int year = currentYear;

        int quartersOffset = Math.abs(offset + currentQuarter);
        // For example, a sum of -5 gives 5 quarters and 1 year. The year moves back by 1, and
        // month -3 rolls back one more.
        int yearsOffset = (quartersOffset - (quartersOffset % 4)) / 4;

        if (yearsOffset > 0) {
            year += Math.signum(offset) * yearsOffset;
        }

        return new GregorianCalendar(year, quarter * 3, 1, 0, 0, 0);
    }

    public static Calendar getQuarterEndDate(Calendar calendar, int offset) {

        Calendar start = getQuarterStartDate(calendar, offset);

        // For Q4, month 12 rolls to January of the next year. One second earlier is the last
        // second of the quarter.
        start.set(Calendar.MONTH, start.get(Calendar.MONTH) + 3);
        start.add(Calendar.SECOND, -1);

        return start;
    }

    public static int getCurrentQuarter(Calendar calendar) {

        int month = calendar.get(Calendar.MONTH);
        // Maps months 0-11 to 0-3. For example, month 7 gives (7-1)/3 = 2.
        return (month - (month % 3)) / 3;
    }

    /**
     * Spans the earliest and latest Date found in Date values and in Range ends. Null or non-Date
     * ends and other values are ignored. Empty input gives a range with both ends null.
     */
    public static Range<Date> getBoundingInterval(Collection<Filter> filters) {

        Date min = null;
        Date max = null;

        for (Filter filter: filters) {

            if (filter.getValue().getActual() instanceof Range) {

                Range range = (Range) filter.getValue().getActual();

                if (range.getFrom() != null && range.getFrom() instanceof Date) {
                    Date from = (Date)range.getFrom();

                    if (min == null || min.after(from)) {
                        min = from;
                    }
                }

                if (range.getTo() != null && range.getTo() instanceof Date) {

                    Date to = (Date)range.getTo();

                    if (max == null || max.before(to)) {
                        max = to;
                    }
                }
            } else if (filter.getValue().getActual() instanceof Date) {

                Date date = (Date)filter.getValue().getActual();

                if (min == null || min.after(date)) {
                    min = date;
                }

                if (max == null || max.before(date)) {
                    max =  date;
                }
            }
        }

        return new Range<Date>(min, max);
    }

    /**
     * Returns the finest unit of which fewer than maxDataPoints whole units fit between from and
     * to. Each finer unit is tried only if the coarser one fits. For example, 10 days with
     * maxDataPoints 20 gives DAY, since 240 hours is not below 20. If even the years reach the
     * limit, or an end is null, defaultUnit is returned.
     */
    public static DateUnit smallestDateUnit(Range<Date> interval, int maxDataPoints, DateUnit defaultUnit) {

        if (interval.getFrom() == null || interval.getTo() == null) {
            return defaultUnit;
        }

        DateTime from = new DateTime(interval.getFrom());
        DateTime to = new DateTime(interval.getTo());

        // Check to see what our smallest window size is

        DateUnit unit = defaultUnit;

        if (Years.yearsBetween(from, to).getYears() < maxDataPoints) {
            unit = DateUnit.YEAR;
            if (Months.monthsBetween(from, to).getMonths() < maxDataPoints) {
                unit = DateUnit.MONTH;
                if (Weeks.weeksBetween(from, to).getWeeks() < maxDataPoints) {
                    unit = DateUnit.WEEK;
                    if (Days.daysBetween(from, to).getDays() < maxDataPoints) {
                        unit = DateUnit.DAY;
                        if (Hours.hoursBetween(from, to).getHours() < maxDataPoints) {
                            unit = DateUnit.HOUR;
                            if (Minutes.minutesBetween(from, to).getMinutes() < maxDataPoints) {
                                unit = DateUnit.MINUTE;
                                if (Seconds.secondsBetween(from, to).getSeconds() < maxDataPoints) {
                                    unit = DateUnit.SECOND;
                                }
                            }
                        }
                    }
                }
            }
        }

        return unit;
    }

}
