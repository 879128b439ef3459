/*
 * Fixed set of scheduling modes, each a shared static instance identified by its name string, that
 * TriggerManager turns into Quartz triggers. getTriggerMode maps a string to an instance without
 * regard to case, getLabel gives a Polish display label, and getCronExpression builds a Quartz
 * cron string from a start date for the calendar-based modes. The two UNRESTRICTED_DAYS modes have
 * no cron form and become simple triggers in the caller. The mode value used for the day interval
 * lives on the shared instance, so it holds whatever the last setModeValue call stored.
 */
package pl.eldalio.jtc.server.ejb.process;

import java.time.Month;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TriggerMode
{

	public static TriggerMode EVERY_YEAR = new TriggerMode("EVERY_YEAR");
	public static TriggerMode EVERY_HALF_YEAR = new TriggerMode("EVERY_HALF_YEAR");
	public static TriggerMode EVERY_QUARTER = new TriggerMode("EVERY_QUARTER");
	public static TriggerMode EVERY_MONTH = new TriggerMode("EVERY_MONTH");
	public static TriggerMode EVERY_WEEK = new TriggerMode("EVERY_WEEK");
	public static TriggerMode EVERY_DAY = new TriggerMode("EVERY_DAY");
	public static TriggerMode UNRESTRICTED_DAYS = new TriggerMode("UNRESTRICTED_DAYS");
	public static TriggerMode UNRESTRICTED_DAYS_ONE_SHOT = new TriggerMode("UNRESTRICTED_DAYS_ONE_SHOT");

	private String mMode;
	private Integer mModeValue;

	/**
	 * Matches without regard to case; null or an unknown string prints a stack trace and returns
	 * null, which callers must check.
	 */
	public static TriggerMode getTriggerMode(String pmModeStr)
	{
		try
		{
			if ("EVERY_YEAR".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_YEAR;
			}
			else if ("EVERY_HALF_YEAR".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_HALF_YEAR;
			}
			else if ("EVERY_QUARTER".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_QUARTER;
			}
			else if ("EVERY_MONTH".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_MONTH;
			}
			else if ("EVERY_WEEK".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_WEEK;
			}
			else if ("EVERY_DAY".equalsIgnoreCase(pmModeStr))
			{
				return EVERY_DAY;
			}
			else if ("UNRESTRICTED_DAYS".equalsIgnoreCase(pmModeStr))
			{
				return UNRESTRICTED_DAYS;
			}
			else if ("UNRESTRICTED_DAYS_ONE_SHOT".equalsIgnoreCase(pmModeStr))
			{
				return UNRESTRICTED_DAYS_ONE_SHOT;
			}
			else
			{
				throw new Exception("Nie można okreslic trybu trigera.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Private, so the static constants are the only instances and callers can compare them with
	 * ==.
	 */
	private TriggerMode(String pmMode)
	{
		mMode = pmMode;
	}

	public String toString()
	{
		return mMode;
	}

	public String getLabel()
	{
		try
		{
			if ("EVERY_YEAR".equalsIgnoreCase(mMode))
			{
				return "roczny";
			}
			else if ("EVERY_HALF_YEAR".equalsIgnoreCase(mMode))
			{
				return "półroczny";
			}
			else if ("EVERY_QUARTER".equalsIgnoreCase(mMode))
			{
				return "kwartalny";
			}
			else if ("EVERY_MONTH".equalsIgnoreCase(mMode))
			{
				return "miesięczny";
			}
			else if ("EVERY_WEEK".equalsIgnoreCase(mMode))
			{
				return "tygodniowy";
			}
			else if ("EVERY_DAY".equalsIgnoreCase(mMode))
			{
				return "codzienny";
			}
			else if ("UNRESTRICTED_DAYS".equalsIgnoreCase(mMode))
			{
				// Only this label depends on the mode value: 10 gives "co 10 dni".
				return "co " + mModeValue + " dni";
			}
			else if ("UNRESTRICTED_DAYS_ONE_SHOT".equalsIgnoreCase(mMode))
			{
				return "jednokrotny";
			}
			else
			{
				throw new Exception("Nie można okreslic trybu trigera.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fields are seconds, minutes, hours, day of month, month and day of week, read from
	 * pmStartDate in the default time zone; the UNRESTRICTED_DAYS modes get null.
	 */
	public String getCronExpression(Date pmStartDate)
	{

		Calendar lvStartCal = GregorianCalendar.getInstance();

		lvStartCal.setTime(pmStartDate);

		try
		{
			if ("EVERY_YEAR".equalsIgnoreCase(mMode))
			{
				// Example: day 15 of month 8 at 08:30:00 gives "0 30 8 15 8 ?".
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " " + getDayOfMonth(lvStartCal, 12) + " " + (lvStartCal.get(Calendar.MONTH) + 1) + " ?";
			}
			else if ("EVERY_HALF_YEAR".equalsIgnoreCase(mMode))
			{
				int lvPeriodInMonths = 6;
				// Reduces the start month into the first period, with 0 mapped to the period
				// itself: month 8 gives 2, so "2/6" fires in months 2 and 8, while month 12 gives
				// 6 and fires in 6 and 12.
				int lvStartMonth = (lvStartCal.get(Calendar.MONTH) + 1) % lvPeriodInMonths; 
				
				lvStartMonth = (lvStartMonth == 0 ? lvPeriodInMonths : lvStartMonth); 
				
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " " + getDayOfMonth(lvStartCal, lvPeriodInMonths) + " " + lvStartMonth + "/"+lvPeriodInMonths+" ?";
			}
			else if ("EVERY_QUARTER".equalsIgnoreCase(mMode))
			{
				int lvPeriodInMonths = 3;
				// Same reduction for quarters: month 8 gives 2, so "2/3" fires in months 2, 5, 8
				// and 11.
				int lvStartMonth = (lvStartCal.get(Calendar.MONTH) + 1 ) % lvPeriodInMonths;
				
				lvStartMonth = (lvStartMonth == 0 ? lvPeriodInMonths : lvStartMonth); 
				
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " " + getDayOfMonth(lvStartCal, lvPeriodInMonths) + " " + lvStartMonth +  "/"+lvPeriodInMonths+" ?";
			}
			else if ("EVERY_MONTH".equalsIgnoreCase(mMode))
			{
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " " + getDayOfMonth(lvStartCal, 1) + " * ?";
			}
			else if ("EVERY_WEEK".equalsIgnoreCase(mMode))
			{
				// Calendar numbers days from 1 for Sunday to 7 for Saturday, the same numbering as
				// the cron day-of-week field.
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " ? * " + lvStartCal.get(Calendar.DAY_OF_WEEK);
			}
			else if ("EVERY_DAY".equalsIgnoreCase(mMode))
			{
				return lvStartCal.get(Calendar.SECOND) + " " + lvStartCal.get(Calendar.MINUTE) + " " + lvStartCal.get(Calendar.HOUR_OF_DAY) + " * * ?";
			}
			else
			{
				throw new Exception("Nie można okreslic trybu trigera.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// dzień startu, którego brak w którymś miesiącu okresu (29-31), zastępuje ostatni dzień miesiąca (L)
	private static String getDayOfMonth(Calendar pmStartCal, int pmPeriodInMonths)
	{
		int lvDay = pmStartCal.get(Calendar.DAY_OF_MONTH);
		// Checks the start month and each month reached by stepping the period through a year
		// against its shortest length: day 30 with period 6 from August also checks February (28)
		// and gives "L", period 12 checks only the start month, and period 1 turns any day above
		// 28 into "L".
		for (int i = 0; i < 12; i += pmPeriodInMonths)
			if (lvDay > Month.of((pmStartCal.get(Calendar.MONTH) + i) % 12 + 1).minLength())
				return "L";
		return String.valueOf(lvDay);
	}

	public Integer getModeValue()
	{
		return mModeValue;
	}

	public void setModeValue(Integer pmModeValue)
	{
		mModeValue = pmModeValue;
	}

}
