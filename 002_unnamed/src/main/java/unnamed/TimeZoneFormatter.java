/*
 * Holds date and time formatters fixed to one time zone chosen by id, plus an hour offset that is
 * only stored and returned.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class TimeZoneFormatter {

	private int hourOffset;
	private String timeZoneId;
	private TimeZone timeZone;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateTimeFormat;

	public TimeZoneFormatter( int offset, String timeZoneId ) {
		this.dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );
		this.timeFormat = new SimpleDateFormat( "HH:mm:ss" );
		this.dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		this.hourOffset = 0;
		this.timeZoneId = "GMT";
		this.hourOffset = offset;
		this.timeZoneId = timeZoneId;
		// TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown id
		// formats in GMT.
		this.timeZone = TimeZone.getTimeZone( this.timeZoneId );
		this.dateTimeFormat.setTimeZone( this.timeZone );
		this.dateFormat.setTimeZone( this.timeZone );
		this.timeFormat.setTimeZone( this.timeZone );
	}

	/**
	 * Returns the formatter object itself, so a caller's changes also affect formatDate.
	 */
	public final SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	public final TimeZone getTimeZone() {
		return this.timeZone;
	}

	public final int getOffset() {
		return this.hourOffset;
	}

	public final String formatDate( Date date ) {
		return dateFormat.format( date );
	}

	public final String formatTime( Date date ) {
		return timeFormat.format( date );
	}
}
