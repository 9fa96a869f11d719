/*
 * Parses loosely formatted date strings into java.util.Date, formats dates back into fixed
 * patterns, and does calendar arithmetic on dates, packed yyyyMMdd or HHmm integers and ISO week
 * numbers. Most string input goes through string2date, which returns noon on the parsed day, or
 * null when no pattern fits. string2datetime builds on string2date and then applies a time of day
 * found in the text. Month, week and day shifting all go through nextMonth and nextDay, and the
 * packed-integer helpers convert through ymd2date and date2ymd. The shared SimpleDateFormat fields
 * and monthMap are static and shared by every caller.
 */
package belnorix.util;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for date calculations.
 * 
 */
public class DateUtil {
	/**
	 * Pattern used by twsNow, giving text such as "20180305 14:30:15".
	 */
	public static final SimpleDateFormat dateForm  = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
	public static final SimpleDateFormat dateForm2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat dateForm3 = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat dateForm4 = new SimpleDateFormat("dd-MM-yyyy");
	public static final SimpleDateFormat dateFormMin = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Lower-case month abbreviations mapped to month numbers 1 to 12. Some months have two keys,
	 * such as "mar" and "mrt" both giving 3, and string2date lower-cases its input before checking
	 * for each key.
	 */
	protected static Map<String, Integer> monthMap;
	
	static {
		Map<String, Integer> tmpMap = new HashMap<>();
		tmpMap.put("jan", 1);
		tmpMap.put("feb", 2);
		tmpMap.put("mar", 3);
		tmpMap.put("mrt", 3);
		tmpMap.put("apr", 4);
		tmpMap.put("may", 5);
		tmpMap.put("mei", 5);
		tmpMap.put("jun", 6);
		tmpMap.put("jul", 7);
		tmpMap.put("aug", 8);
		tmpMap.put("sep", 9);
		tmpMap.put("oct", 10);
		tmpMap.put("okt", 10);
		tmpMap.put("nov", 11);		
		tmpMap.put("dec", 12);
		
		monthMap = tmpMap;
	}
	
	/**
	 * getDay gives 0 for Sunday through 6 for Saturday in the default time zone, so the final "? "
	 * branch is reached only for a value outside that range.
	 */
	public static String daynameLong(Date d) {
		if (d.getDay() == 0)
			return "Sunday";
		else if (d.getDay() == 1)
			return "Monday";
		else if (d.getDay() == 2)
			return "Tuesday";
		else if (d.getDay() == 3)
			return "Wednesday";	
		else if (d.getDay() == 4)
			return "Thursday";
		else if (d.getDay() == 5)
			return "Friday";
		else if (d.getDay() == 6)
			return "Saturday";		
		return "? " + d.getDay();
	}
	
	public static String daynameShort(Date d) {
		String s = daynameLong(d);
		// Takes the first two letters of the long name, so Sunday gives "Su".
		return s.substring(0,2);
	}
	
	public static boolean isSameDate(Date d1, Date d2) {
		// Both dates are formatted in the default time zone, so two instants count as the same
		// date exactly when their local calendar days match, whatever the time of day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String s1 = sdf.format(d1);
		String s2 = sdf.format(d2);
		if (s1.equals(s2)) {
			return true;
		}
		return false;
	}
	
	public static boolean isToday(Date d1) {
		return isSameDate(d1, new Date());
	}
	
	public static String twsNow(){
		return dateForm.format(Calendar.getInstance().getTime());
	}
	
	public static String nowDatetime(){
		return dateForm2.format(Calendar.getInstance().getTime());
	}
	
	public static String nowDate(){
		return dateForm3.format(Calendar.getInstance().getTime());
	}
	
	public static Date now() {
		return new Date();
	}
	
	/**
	 * Returns today at 00:00:00 local time.
	 */
	public static Date oclock() {
		Date d = new Date();
		d.setHours(0);
		d.setMinutes(0);
		d.setSeconds(0);
		return d;
	}
	
	public static Date string2datetime(String d) {
		if (d == null) {
			return null;
		}
		
		Date r = null;
		
		// Twelve or more digits are read as epoch milliseconds and returned directly, with no
		// time-of-day step.
		if (d.matches("^\\d{12,}$")) {
			return msecepoch2date(d);
			
		} else if (d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$")) {
			String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$", "$1");
			Long timestamp = NumberUtil.tryParseLong(n);
			r = new Date(timestamp);
			return r;
						
		} else  if (d.matches("^\\d{8}.*")) {
			// Each date branch passes only the date part to string2date, which gives noon on that
			// day; the real time is applied from the full string afterwards. For example,
			// "20180305 14:30:15" gives 2018-03-05 at noon, then 14:30:15.
			r = string2date(d.substring(0,8));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*")) {
			// The first 15 characters are enough because string2date reads only the leading ten
			// date characters of this shape.
			r = string2date(d.substring(0,15));
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}.*")) {
			r = string2date(d.substring(0,15));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}$")) {
			// Replacing 'T' with a space turns the ISO form into "yyyy-MM-dd HH:mm", which the
			// recursive call handles through the branch above.
			r = string2datetime(d.replace('T', ' '));
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$")) {
			r = string2datetime(d.replace('T', ' '));
					
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\+.*")) {
			try {
				DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssz");
				ZonedDateTime zdt = ZonedDateTime.parse(d, f);
				// The Date is built from whole epoch seconds, so any fraction of a second is
				// dropped.
				r = new Date(zdt.toEpochSecond() * 1000);
				return r;
			} catch (Exception ex) {
				// If parsing fails, r stays null, so the method returns null after the stack trace
				// is printed.
				ex.printStackTrace();
			}
			
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$")) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				// The trailing "Z" is replaced with "+0000" so that the Z pattern letter, which
				// expects a numeric offset, parses the value as UTC.
				r = sdf.parse(d.replaceAll("Z$", "+0000"));
				return r;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (r != null) {
			boolean timeFound = false;
			// The greedy leading ".*" makes the capture take the last HH:mm:ss in the text. When
			// there is no match, replaceAll returns the input unchanged, which then fails the
			// anchored check below.
			String time = d.replaceAll(".*(\\d{2}:\\d{2}:\\d{2}).*", "$1");
			if (time.matches("^\\d{2}:\\d{2}:\\d{2}$")) {
				String[] timeTokens = time.split(":");
				int h = NumberUtil.tryParseInt(timeTokens[0]);
				int m = NumberUtil.tryParseInt(timeTokens[1]);
				int s = NumberUtil.tryParseInt(timeTokens[2]);							
				r.setHours(h);
				r.setMinutes(m);
				r.setSeconds(s);
				timeFound = true;
			}
			
			// The fallback accepts HH:mm and sets seconds to zero. For example, "2018-03-05 14:30"
			// gives 14:30:00.
			if (!timeFound) {
				String time2 = d.replaceAll(".*(\\d{2}:\\d{2}).*", "$1");
				if (time2.matches("^\\d{2}:\\d{2}$")) {
					String[] timeTokens = time2.split(":");
					int h = NumberUtil.tryParseInt(timeTokens[0]);
					int m = NumberUtil.tryParseInt(timeTokens[1]);
					int s = 0;
					r.setHours(h);
					r.setMinutes(m);
					r.setSeconds(s);
					timeFound = true;
				}
			}
			
			// Text with a recognisable date but no time yields null, so "20180305" on its own
			// returns null here even though string2date accepts it.
			if (!timeFound) {								
				r = null;
			}
		}
		return r;
	}
	
	public static Date string2date(String d) {
		if (d == null) {
			return null;
		}
				
		int year  = -1;
		int month = -1;
		int day   = -1;
		
		// Branch order matters: "yyyy-MM-dd" and "dd-MM-yyyy" prefixes come first, then exact 6-,
		// 8- and 12+-digit forms, and free text with a month name is tried last.
		if (d.matches("^.{0,1}Date\\(\\d+\\).{0,1}$")) {
			String n = d.replaceAll("^.{0,1}Date\\((\\d+)\\).{0,1}$", "$1");
			Long timestamp = NumberUtil.tryParseLong(n);
			return new Date(timestamp);
						
		} else if (d.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {				
			String[] tokens = d.substring(0,10).split("-");
			year  = NumberUtil.tryParseInt(tokens[0]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day   = NumberUtil.tryParseInt(tokens[2]);
			
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4}.*")) {				
			String[] tokens = d.substring(0,10).split("-");
			year  = NumberUtil.tryParseInt(tokens[2]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day   = NumberUtil.tryParseInt(tokens[0]);
			
		} else if (d.matches("^\\d{2}-\\d{2}-\\d{4}$")) {				
			String[] tokens = d.split("-");
			year  = NumberUtil.tryParseInt(tokens[2]);
			month = NumberUtil.tryParseInt(tokens[1]);
			day   = NumberUtil.tryParseInt(tokens[0]);
			
		} else if (d.matches("^\\d{6}$")) {
			// Six digits are read as yyMMdd in the 2000s, so "180305" gives 2018-03-05.
			year  = NumberUtil.tryParseInt(d.substring(0,2)) + 2000;
			month = NumberUtil.tryParseInt(d.substring(2,4));
			day   = NumberUtil.tryParseInt(d.substring(4,6));
		
		} else if (d.matches("^\\d{8}$")) {
			year  = NumberUtil.tryParseInt(d.substring(0,4));
			month = NumberUtil.tryParseInt(d.substring(4,6));
			day   = NumberUtil.tryParseInt(d.substring(6,8));
		
		} else if (d.matches("^\\d{12,}$")) {				
			Long l = NumberUtil.tryParseLong(d);
			return new Date(l);
			
		} else {
			// Every month key contained in the text is tried in turn. Any key that gives a
			// plausible year and day overwrites year, month and day, so when several keys match,
			// the last valid one the loop reaches is kept.
			for (String k : monthMap.keySet()) {
				if (d.toLowerCase().contains(k)) {
					Integer possibleMonth = monthMap.get(k);
										
					Integer possibleYear = null;
					Integer possibleDay = null;
					
					// <day> <month> <year> 
					// 31 jan 2018 ....
					
					if (d.matches("\\D*\\d{1,2}\\D*\\d{4}.*")) {
						// extract year
						// extract day 						
						possibleYear = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{1,2}\\D*(\\d{4}).*", "$1"));
						// For "31 jan 2018", the first one or two digits become the day (31) and
						// the first four-digit group after them becomes the year (2018).
						possibleDay  = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{1,2})\\D*\\d{4}.*", "$1"));
						
					} else if (d.matches("\\D*\\d{4}\\D*\\d{1,2}\\D*")) {
						// <year> <month> <day>
						// 2018  dec 13						
						possibleYear = NumberUtil.tryParseInt(d.replaceAll("\\D*(\\d{4})\\D*\\d{1,2}\\D*", "$1"));
						// For "2018 dec 13", the four-digit group is the year and the trailing one
						// or two digits are the day.
						possibleDay  = NumberUtil.tryParseInt(d.replaceAll("\\D*\\d{4}\\D*(\\d{1,2})\\D*", "$1"));
						
					}
										
					if (possibleYear != null && possibleDay != null) {
						// Only years 1971 to 2499 and days 1 to 31 are accepted. The day is not
						// checked against the month's length, so the lenient Calendar below rolls
						// "31 feb" into March.
						if (possibleYear > 1970 && possibleYear < 2500) {
							if (possibleDay >= 1 && possibleDay <= 31) {
								year = possibleYear;
								month = possibleMonth;
								day = possibleDay;
							}
						}
					}						
				}
			}			
		}
		
		// year stays -1 when no branch matched, which signals "unparseable" to the caller.
		if (year == -1) {
			return null;
		}
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR,year);
		c.set(Calendar.MONTH,month-1);
		c.set(Calendar.DATE,day);
		// Every date built here is set to 12:00:00 local time.
		c.set(Calendar.HOUR_OF_DAY,12);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		return c.getTime();
	}
	
	public static Integer string2ymd(String s) {
		Date d = string2date(s);
		return date2ymd(d);
	}
	
	public static Date msecepoch2date(String s) {
		// Returns null when tryParseLong gives null; otherwise the value is taken as milliseconds
		// since the epoch.
		Long l = NumberUtil.tryParseLong(s);
		if (l == null) {
			return null;
		}
		return msecepoch2date(l);
	}
	
	public static Date msecepoch2date(Long s) {
		Date d = new Date();
		d.setTime(s);
		return d;
	}
	
	
	public static String date2string(String d) {
		Date d2 = string2date(d);
		return date2string(d2);
	}
	
	public static String date2string(Date d) {
		if (d == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(d);
	}
	
	public static String datetime2string(Date d) {
		if (d == null) { 
			return null;
		}
		return dateForm2.format(d);
	}
	
	public static String datetime2stringmin(Date d) {
		if (d == null) { 
			return null;
		}
		return dateFormMin.format(d);
	}
	
	
	
	public static Integer date2ymd(Date d) {
		if (d == null) {
			return null;
		}
		// Packs a date into an int by formatting it, so 2018-03-05 becomes 20180305.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return Integer.parseInt(sdf.format(d));
	}
	
	public static Date ymd2date(int ymd) {
		 // Unpacks by decimal position: 20180305 gives year 2018, month 201803 % 100 = 3 and day
		 // 5.
		 int year  = ymd / 10000;
		 int month = (ymd / 100) % 100;
		 int day   = ymd %100;
		 
		 Date d = new Date(year-1900,month-1,day);
		 d.setHours(12);
		 d.setMinutes(0);
		 d.setSeconds(0);
		 return d;
	}
	
	public static Date ymdhm2date(long ymdhm) {
		 // 201803051430 unpacks to year 2018, month 3, day 5, hour 14 and minute 30. Each cast is
		 // applied to the quotient before the % 100.
		 int year  = (int)(ymdhm / 100000000);
		 int month = (int)(ymdhm / 1000000) % 100;
		 int day   = (int)(ymdhm / 10000) % 100;
		 int hour  = (int)(ymdhm / 100) % 100;
		 int min   = (int)(ymdhm % 100);
		 
		 Date d = new Date(year-1900,month-1,day);
		 d.setHours(hour);
		 d.setMinutes(min);
		 d.setSeconds(0);
		 return d;
	}
	
	public static String ymd2string(int ymd) {
		Date d = ymd2date(ymd);
		return date2string(d);
	}
	
	public static String ymdhm2string(long ymdhm) {
		Date d = ymdhm2date(ymdhm);
		return datetime2stringmin(d);
	}
	
	public static int ymdNow() {
		return date2ymd(new Date());
	}
	
	public static int daysBetween(LocalDateTime d1, LocalDateTime d2) {
		// Counts whole 24-hour periods, truncated, so 23 hours apart gives 0. The result is
		// negative when d2 is before d1.
		return (int) Duration.between(d1, d2).toDays();
	}
	
	public static int daysBetween(LocalDateTime d1, Date d2) {
		LocalDateTime ld2 = Instant.ofEpochMilli(d2.getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
		return daysBetween(d1, ld2);
	}
	
	public static int daysBetween(Date d1, Date d2) {
		// Unlike the LocalDateTime overload, this counts calendar days in the default zone, so
		// 23:00 to 01:00 on the next day gives 1.
		LocalDate ld1 = d1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate ld2 = d2.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return (int)ChronoUnit.DAYS.between(ld1, ld2);
	}
	
	public static int daysBetween(String strD1, String strD2) {
		Date d1 = string2date(strD1);
		Date d2 = string2date(strD2);		
		return daysBetween(d1, d2);
	}
	
	public static int daysBetween(String strD1, Date d2) {
		Date d1 = string2date(strD1);
		return daysBetween(d1, d2);
	}
	
	public static int daysBetween(Date d1, String strD2) {
		Date d2 = string2date(strD2);
		return daysBetween(d1, d2);
	}

	public static Date previousYear(Date d, Integer years) {
		return previousMonth(d, years*12);
	}
	
	public static Date nextYear(Date d, Integer years) {
		return nextMonth(d, years*12);		
	}
	
	public static Date previousMonth(Date d, Integer months) {
		return nextMonth(d, months*-1);
	}
	
	/**
	 * Adds months while keeping the day of month where possible. Month-end stays month-end:
	 * 2018-01-31 + 1 gives Feb 28, and 2018-02-28 + 1 gives Mar 31. Any other day is clamped to
	 * the target month's length, so 2018-01-30 + 1 gives Feb 28. The result is at noon.
	 */
	public static Date nextMonth(Date d, Integer months) {
		Date d2 = (Date)d.clone();
		d2.setHours(12);
		d2.setMinutes(0);
		d2.setSeconds(0);	
		Integer startDate = d2.getDate();
		
		Date d3 = (Date)d.clone();
		// Moving to the next month and setting day 0 rolls back to the last day of the original
		// month, which gives its length.
		d3.setMonth(d3.getMonth()+1);
		d3.setDate(0);
		Integer daysInMonth = d3.getDate();
		
		// The day is set to 15 before shifting months so that the lenient Date cannot overflow;
		// for example, Jan 31 plus one month would otherwise roll into March.
		d2.setDate(15);
		d2.setMonth(d2.getMonth()+months);
		
		d3 = (Date)d2.clone();
		d3.setMonth(d3.getMonth()+1);
		d3.setDate(0);
		Integer daysInNewMonth = d3.getDate();
				
		// Compares the original day with the original month's length to detect a month-end start.
		if (startDate == daysInMonth) {
			d2.setDate(daysInNewMonth);
		} else {
			if (startDate <= daysInNewMonth) {
				d2.setDate(startDate);
			} else {
				d2.setDate(daysInNewMonth);
			}
		}		
		return d2;
	}
	
	
	public static Date previousWeek(Date d, Integer weeks) {
		return nextDay(d, (weeks*-7));
	}
	
	public static Date nextWeek(Date d, Integer weeks) {
		return nextDay(d, (weeks*7));
	}
	
	
	public static Date previousDay(Integer days) {
		return previousDay(new Date(), days);
	}
	
	
	public static Date previousDay(Date d, Integer days) {
		return nextDay(d, (days*-1));
	}
	
	public static Date nextDay(Integer days) {
		return nextDay(new Date(), days);
	}
	
	/**
	 * Works on a clone set to noon and relies on lenient day rollover, so Jan 30 + 5 gives Feb 4.
	 * Negative counts go backwards.
	 */
	public static Date nextDay(Date d, Integer days) {
		Date d2 = (Date)d.clone();
		d2.setHours(12);
		d2.setMinutes(0);
		d2.setSeconds(0);
		
		d2.setDate(d2.getDate() + days);
		return d2;
	}
	
	
	/**
	 * unit must be exactly "day", "week", "month" or "year", case-sensitive; any other value
	 * returns null.
	 */
	public static Date calcDate(Date refDate, String unit, Integer time) {
		if ("day".equals(unit)) {
			return nextDay(refDate, time);
		} else if ("week".equals(unit)) {
			return nextWeek(refDate, time);
		} else if ("month".equals(unit)) {
			return nextMonth(refDate, time);
		} else if ("year".equals(unit)) {
			return nextYear(refDate, time);
		} else {
			return null;
		}
	}	
	
	public static Integer unixTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}	
	
	/**
	 * Milliseconds are truncated to whole seconds, then minutes are rounded half up, so 90 seconds
	 * gives 2. The result is negative when timeEnd is earlier.
	 */
	public static int minsBetween(Date timeStart, Date timeEnd) {
		long l = timeEnd.getTime() - timeStart.getTime();
		l = l / 1000;
		return (int) Math.round(l / 60d);
	}
	
	/**
	 * Takes HHmm integers, so 930 to 1115 gives 2*60 + (15 - 30) = 105. There is no wrap past
	 * midnight: 2330 to 30 gives -1380.
	 */
	public static int minsBetween(int timeStart, int timeEnd) {
		int m1 = timeStart % 100;
		int m2 = timeEnd % 100;
		int hdiff = (timeEnd / 100) - (timeStart / 100);
		int b = hdiff * 60;
		b += m2 - m1;
		return b;
	}
	
	
	public static int minMinutes(int start, int minutes) {
		return plusMinutes(start, -1*minutes);
	}

	
	public static int plusMinutes(int start, int minutes) {
		// Reduces the shift to the range 0 to 1439 first, so any negative or multi-day shift
		// becomes a forward shift within one day.
		minutes = minutes % (24*60);
		if (minutes < 0) {
			minutes += (24*60);
		}
		int sm = start % 100;
		int sh = (start - sm) / 100;
		
		// Converts HHmm to minutes since midnight, adds the shift, wraps at 1440 and converts
		// back. For example, 2330 + 45 gives 1455 % 1440 = 15, which is 0015; minMinutes(30, 45)
		// gives 30 + 1395 = 1425, which is 2345.
		int m = (sh * 60) + sm;
		m += minutes;
		m = m % (24*60);
		int r = m % 60;
		r += ((m - r)/60) * 100;
		return r;	
	}
	
	
	public static boolean validTime(String t) {
		if (t != null && t.matches("^\\d{2}:\\d{2}$")) {
			String[] toks = t.split(":");
			Integer h = NumberUtil.tryParseInt(toks[0]);
			Integer m = NumberUtil.tryParseInt(toks[1]);
			// Hours 0 to 24 inclusive are accepted, so "24:00" passes, and minutes must be 0 to
			// 59.
			if (h >= 0 && h <= 24) {
				if (m >= 0 && m <= 59) {
					return true;	
				} else {
					return false;	
				}									
				
			} else {
				return false;	
			}
						
		} else {
			return false;	
		}
	}

	
	public static boolean validDateTime(String t) {
		if (t == null) {
			return false;
		}
		// Checks only the shape of the text, not the values, so "2018-99-99 99:99" passes.
		if (t.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}$")) {
			return true;
		}
		return false;
	}

	
	public static boolean validDate(String t) {
		if (t == null) {
			return false;
		}
		if (t.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
			return true;
		} else if (t.matches("^\\d{2}-\\d{2}-\\d{4}$")) {
			return true;
		}
		return false;
	}
	
	public static Date week2startdate(Integer year, Integer weekNo) {
		// Starts from today's date with the week-based year replaced, then moves to the requested
		// ISO week and back to that week's Monday. The Date is built at 00:00 local time.
		LocalDate ld = LocalDate.now();
		ld = ld.with(IsoFields.WEEK_BASED_YEAR, year);
		ld = ld.with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNo);
		ld = ld.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		
		return new Date(ld.getYear()-1900, ld.getMonthValue()-1, ld.getDayOfMonth());
	}
	
	public static Date week2enddate(Integer year, Integer weekNo) {
		LocalDate ld = LocalDate.now();
		ld = ld.with(IsoFields.WEEK_BASED_YEAR, year);
		ld = ld.with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, weekNo);
		// Same as week2startdate but moves forward to the Sunday that ends the ISO week.
		ld = ld.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
		
		return new Date(ld.getYear()-1900, ld.getMonthValue()-1, ld.getDayOfMonth());
	}
	
	public static WeekYearNo date2week(Date d) {
		// Date years are offset by 1900 and months are 0-based
		LocalDate ld = LocalDate.of(d.getYear() + 1900, d.getMonth() + 1, d.getDate());
		
		// The ISO week-based year can differ from the calendar year; for example, 2018-12-31 is
		// week 1 of 2019.
		Integer year = ld.get(IsoFields.WEEK_BASED_YEAR);		
		Integer weekNo = ld.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
		
		return new WeekYearNo(year, weekNo);
	}
	
	/**
	 * Plain holder returned by date2week, pairing the ISO week-based year with its week number.
	 */
	public static class WeekYearNo {
		public Integer year;
		public Integer weekNo;
		
		public WeekYearNo(Integer y, Integer wno) {
			year = y;
			weekNo = wno;
		}
	}
	
	
	/**
	 * Convert Excel timestamp to a Date object.
	 * TimeStamp = days since 30 Dec 1899.
	 * NB: Does not appear to take into account leap-seconds (which Excel also ignores).
	 */
	public static Date excel2date(Double v) {
		// Counts from 1899-12-30 00:00 local time. Whole days are added first, then the fraction
		// times 86400 as truncated seconds. For example, 45703.625 adds 45703 days and 0.625 *
		// 86400 = 54000 seconds, which is 15:00.
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.YEAR, 1899);
	    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
	    calendar.set(Calendar.DAY_OF_MONTH, 30);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
	    calendar.add(Calendar.DATE, v.intValue());
	    
	    double fr = v % 1.0; // seconds from the decimals
	    int seconds = (int) (86400.0 * fr);
	    // Only a positive fraction adds time, so for a negative value the fractional part is
	    // dropped.
	    if (seconds > 0) {
	        calendar.add(Calendar.SECOND, seconds);
	    }
	    
		return calendar.getTime();
	}
	
	
	public static void main(String[] args) {
		try {
			
			// Prints one sample conversion, which should show 15:00 on the resulting day.
			System.out.println("Test: " + excel2date(45703.625));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
