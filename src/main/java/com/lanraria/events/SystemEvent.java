/*
 * Timestamped record of a typed event with an optional source name and a delay in seconds;
 * getAdjustedTime subtracts the delay from the creation time. EventType gives each constant an
 * integer code, grouped into system, user, app and maintenance ranges. The Min and Max constants
 * share codes with real events and mark the bounds of the first three groups. fromCode maps a code
 * back to the real event and never to a bound constant.
 */
package com.lanraria.events;

import org.joda.time.DateTime;

public class SystemEvent {


		static public enum EventType {
				/**
				 * Boot and SystemMin share code 0, so getCode cannot tell them apart, and
				 * fromCode(0) returns Boot.
				 */
				Boot (0),
			     SystemMin (0),
			     Reboot (1),
				 Shutdown (2),
				 StandBy (3),
				 StandByResume (4),
				 Crashed (5), 
				 MonitorOn (6),
				 MonitorOff (7),
				 SystemMax (7),

				 UserMin (10),
				 UserLogon (10),
				 UserLogoff (11),
				 UserUnlock (12),
				 UserLock (13),
				 UserIdle (14),
				 UserIdleResumed (15),
				 UserLogonRemotely (16),
				 UserLogoffRemotely (17),
				 UserMax (17),

				 /**
				  * Here the event is listed before its Min constant, so its ordinal order differs
				  * from the other groups, though both still use code 20.
				  */
				 AppStarted (20),
				 AppMin (20),
				 AppClosed (21),
				 AppIdle (22),
				 AppIdleResumed (23),
				 AppCrashed (24),
				 AppMax (24),

				 /**
				  * No Min or Max constants bound this group.
				  */
				 MaintenanceModeStarted (30),
				 MaintenanceModeStopped (31),
				 EmergencyScreenStarted (32),
				 EmergencyScreenStopped (33);

			private int code;

			private EventType (int code) {
				this.code = code;
			}


			static public EventType fromCode (int code) {
				switch (code) {
					case 0: return Boot;
					case 1: return Reboot;
					case 2: return Shutdown;
					case 3: return StandBy;
					case 4: return StandByResume;
					case 5: return Crashed;
					case 6: return MonitorOn;
					case 7: return MonitorOff;
					case 10: return UserLogon;
					case 11: return UserLogoff;
					case 12: return UserUnlock;
					case 13: return UserLock;
					case 14: return UserIdle;
					case 15: return UserIdleResumed;
					case 16: return UserLogonRemotely;
					case 17: return UserLogoffRemotely;
					case 20: return AppStarted;
					case 21: return AppClosed;
					case 22: return AppIdle;
					case 23: return AppIdleResumed;
					case 24: return AppCrashed;
					case 30: return MaintenanceModeStarted;
					case 31: return MaintenanceModeStopped;
					case 32: return EmergencyScreenStarted;
					case 33: return EmergencyScreenStopped;
					// Codes 8, 9, 18, 19, 25 to 29 and anything outside 0 to 33 throw, for example
					// fromCode(9).
					default: throw new IllegalArgumentException();
				}
			}

			public int getCode() {
				return code;
			}
		}

	private EventType type;
	private DateTime time;
	private String source;
	/**
	 * In seconds; the two shorter constructors leave it at 0, so their adjusted time equals their
	 * time.
	 */
	private int delay;


	public SystemEvent(EventType type) {
		// Chains with a null source, which toString then leaves out.
		this(type,null);
	}

	/**
	 * creates a new Event with time = now
	 */
	public SystemEvent(EventType type, String source) {
		this.type = type;
		// Captured at construction in the default time zone.
		this.time = new DateTime();
		this.source = source;
	}

	/**
	 * creates a new Event with time = now and a delay in seconds
	 */
	public SystemEvent(EventType type, String source, int delay) {
		this.type = type;
		this.time = new DateTime();
		this.source = source;
		this.delay = delay;
	}
	
	public DateTime getTime () {
		return time;
	}

	public DateTime getAdjustedTime () {
		// Example: an event created at 12:00:10 with a delay of 10 has an adjusted time of
		// 12:00:00; a negative delay moves the time later instead.
		return time.minusSeconds(delay);
	}
	
	public String getSource () {
		return source;
	}

	
	public EventType getType() {
		return type;
	}
	
	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder ();
		// Gives "Source=x;Event=Boot", or just "Event=Boot" when there is no source.
		if (getSource() != null) {
			sb.append ("Source=");
			sb.append (getSource ());
			sb.append (';');
		}
		sb.append ("Event=");
		sb.append (getType().toString());
		return sb.toString();
	}
}
