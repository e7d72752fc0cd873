package com.quadelio.meditation;

import com.quadelio.meditation.model.SequenceData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Class responsible for the calculating the statistics that are displayed to the user.
 */
public final class Statistics {
	/**
	 * Determines days in sequence by analysing the orderedData.
	 * 
	 * @param orderedData the data to analyse, must be in reverse chronological order, newest first.
	 * @param currentTime the current time, used to check if today is included in each sequence.
	 */
	private final void analyse(final SequenceData[] orderedData, final DateTime currentTime) {
		// If there's no data, exit. Not much to do here!
		int dataCount = orderedData.length;
		
		Sequence currentSequence = null;
		
		if (dataCount != 0) {
			currentSequence = new Sequence(dailyTarget, currentTime);
			final List<Sequence> sequences = new ArrayList<Sequence>();
			sequences.add(currentSequence);
			
			SequenceData[] includingCurrentDay = null;
			
			// If there is no data for today, create an empty
			// SequenceData record so that it can be used when
			// calculating the continuous streak
			if (dataCount > 0 && !Sequence.dateMatches(new DateTime(orderedData[0].getDay()), currentTime)) {
				final int targetCapacity = dataCount + 1;
				includingCurrentDay = new SequenceData[targetCapacity + 1];
				includingCurrentDay[0] = new SequenceData(0, currentTime);
				// Copies all original records shifted up by one, so dataCount grows by exactly
				// one.
				for (int index = 1; index < targetCapacity; index++) {
					includingCurrentDay[index] = orderedData[index - 1];
				}
				dataCount = targetCapacity;
			} else {
				includingCurrentDay = orderedData;
			}
			
			SequenceData sequenceData;
			
			// Build up the sequences based on data for each day
			for (int index = 0; index < dataCount; index++) {
				sequenceData = includingCurrentDay[index];

				// The first time an instance of class Sequence is used,
				// the sequenceData data item will become the first day
				// in the sequence.
				//
				// Instances of Sequence determine for themselves whether
				// a given SequenceData item can be appended so simply
				// iterating through all of the SequenceData items is
				// all that is required.
				if (!currentSequence.add(sequenceData)) {
					currentSequence = new Sequence(dailyTarget, currentTime);
					currentSequence.add(sequenceData);
					sequences.add(currentSequence);
				}
			}			
			
			// Find longest sequence, and set the currentSequence
			int daysInSequence;
			for (final Sequence sequence : sequences) {
				daysInSequence = sequence.getDaysInSequence();
				if (daysInSequence > longestSequence) {
					longestSequence = daysInSequence;
				}
				// Only the sequence whose newest day is today sets the current-sequence fields.
				// With no matching sequence they stay 0 and false.
				if (Sequence.dateMatches(sequence.getFirstDay(), currentTime)) {
					this.daysInCurrentSequence = sequence.getDaysInSequence();
					this.timeToday = sequence.getTimeForDay(0);
					this.targetHitToday = this.timeToday >= dailyTarget;
				}
			}
		}
	}
	
	/**
	 * The ideal daily meditation time in seconds.
	 */
	private int dailyTarget = 0;
	
	/**
	 * Longest sequence of days on which the target daily meditation time was met.
	 */
	private int longestSequence = 0;
	/**
	 * The length of time you have been meditating in the current sequence of
	 * days on which the target daily meditation time was met.
	 */
	private int daysInCurrentSequence = 0;
	
	/**
	 * The meditation time for today.
	 */
	private int timeToday = 0;
	
	/**
	 * Whether the target time has been reached today.
	 */
	private boolean targetHitToday = false;
	
	public Statistics(final SequenceData[] orderedData, final int dailyTarget, final String dayStartTime) {
		// Shift the current time by the user's day start time so that
		// the effective day is used rather than the calendar day
		final DateTime todayDateTime = StaticUtils.getDateTimeNowForCurrentTimezone();
		
		Log.verbose("Today date time: " + todayDateTime);
		
		// Example: with day start "06:00", 05:30 on the 2nd shifts to 23:30 on the 1st, so the
		// session belongs to the 1st.
		final DateTime today = todayDateTime.plusMinutes(StaticUtils.calculateStatsOffsetInMinutes(dayStartTime));
		
		Log.verbose("Today date time with offset: " + today);
		
		this.dailyTarget = dailyTarget;
		Log.v("Creating statistics for dailyTarget = " + dailyTarget + " seconds for today: " + StaticUtils.formatReadableDateTime(today));
		analyse(orderedData, today);
	}
	
	/**
	 * The meditation time for today.
	 * 
	 * @return day's meditation time in seconds
	 */
	public final int getTimeForToday() {
		return timeToday;
	}
	
	/**
	 * The longest sequence of consecutive days on which you have
	 * been meditating for at least the target meditation time.
	 * 
	 * @return the length of your longest sequence in days
	 */
	public final int getLongestSequence() {
		return longestSequence;
	}
	
	/**
	 * The length of time you have been meditating in the current sequence of
	 * days on which the target daily meditation time was met.
	 * 
	 * @return days in the current sequence.
	 */
	public final int getCurrentSequence() {
		return this.daysInCurrentSequence;
	}
	
	/**
	 * Whether the target time has been met today.
	 * 
	 * @return true if today's target has been met.
	 */
	public final boolean isTargetHitToday() {
		return this.targetHitToday;
	}
	
	/**
	 * Class used by {@link Statistics} to represent sequences of
	 * consecutive days on which a target daily meditation time
	 * has been met.
	 */
	private final static class Sequence {
		/**
		 * The first day added to this sequence, i.e. its
		 * most recent day.
		 */
		private DateTime firstDay;
		
		/**
		 * The day most recently added to this sequence, i.e.
		 * its earliest day.
		 */
		private DateTime lastDay;
		
		/**
		 * A flag to indicate whether the day currently being
		 * added has already been counted in daysInSequence.
		 */
		private boolean dayCounted = false;
		
		/**
		 * Index of the day currently being added to the sequence
		 * of days, starting at 0.
		 */
		private int currentDay = 0;
		
		/**
		 * The daily target meditation time in seconds.
		 */
		private int targetDailyTime;
		
		/**
		 * The date the next day added must have to continue the sequence.
		 */
		private DateTime nextDayInSequence;
		
		/**
		 * Length of this particular sequence of days on which
		 * the daily target meditation time was met.
		 */
		private int daysInSequence = 0;
		
		/**
		 * A list containing the meditation time in seconds for each day.
		 * Index 0 holds the meditation time for the first day in the sequence.
		 */
		private List<Integer> timesForEachDay = new ArrayList<Integer>();
		
		private DateTime today;
		
		/**
		 * @param dailyTarget the time in seconds that has to be reached for the day to be counted
		 *        as part of the sequence.
		 * @param today date which represents "today". Used to check if the sequence starts today.
		 */
		Sequence(final int dailyTarget, final DateTime today) {
			this.targetDailyTime = dailyTarget;
			this.today = today;
		}
		
		/**
		 * Appends the SequenceData passed to the sequence if it 
		 * can be appended. Else the data is regarded as starting
		 * a new sequence of days on which the daily target meditation
		 * time has been met.
		 * 
		 * @param data the SequenceData used to form the sequence.
		 * 
		 * @return true if the the SequenceData is accepted into
		 * the sequence.
		 */
		final boolean add(final SequenceData data) {
			boolean wasAdded = true;
			DateTime dataDay = data.getDay();
			
			// The first record always fits and fixes firstDay. Later records for the same date
			// only add to that day's total.
			if (lastDay == null) {
				updateLastDay(dataDay);
				
				// Keep a reference to the first day added.
				this.firstDay = new DateTime(lastDay);
				
				addTime(data);
			} else if (Sequence.dateMatches(dataDay, lastDay)) {
				addTime(data);
			} else {
				DateTime firstDay = this.firstDay;
				final boolean startsWithToday = Sequence.dateMatches(firstDay, this.today);
				
				// A new date continues the sequence only if it is exactly the day before the last
				// one, and only if the last day met the target. The newest day is exempt when it
				// is today, because today may still reach its target.
				if (Sequence.dateMatches(dataDay, nextDayInSequence) &&
						(currentDayTime() >= targetDailyTime || (currentDay == 0 &&	startsWithToday))) {
					// Today continues the sequence even if its target
					// has not been met yet.
					currentDay++;
					// Reset so the new day can increase daysInSequence once, when its own total
					// reaches the target.
					dayCounted = false;
					
					updateLastDay(dataDay);
					addTime(data);
				} else {
					wasAdded = false;
				}
			}
			
			return wasAdded;
		}
		
		/**
		 * @return the time in seconds for the day currently being
		 * added to the sequence.
		 */
		private int currentDayTime() {
			return getTimeForDay(currentDay);
		}
		
		/**
		 * @param dayInSequence the index of the day in the sequence
		 * for which to return the time in seconds.
		 * 
		 * @return the sum of the time in seconds for the day
		 *	matching the index.
		 */
		final int getTimeForDay(final int dayInSequence) {
			return timesForEachDay.get(dayInSequence);
		}
		
		/**
		 * Sets the day most recently added to the sequence of days
		 * on which the daily target meditation time has been met.
		 * 
		 * @param dataDate the date of the day to be added to
		 * the sequence.
		 */
		private void updateLastDay(final DateTime dataDate) {
			this.lastDay = dataDate;
			// Updates so that we know what day to match in order to
			// continue the sequence: a date must be the day before
			// the day most recently added.
			nextDayInSequence = new DateTime(this.lastDay).minusDays(1);
		}
		
		private void addTime(final SequenceData data) {
			final int actualTime = data.getActualTime();
			// currentDay is either the next free index or an existing one, because it only grows
			// by 1 per accepted date. The first record for a day appends, and later ones sum into
			// the same slot.
			if (currentDay == timesForEachDay.size()) {
				timesForEachDay.add(Integer.valueOf(actualTime));
			} else {
				final int updatedTime = timesForEachDay.get(currentDay) + actualTime; 
				timesForEachDay.set(currentDay, updatedTime);
			}
			
			// A day counts at most once, at the moment its running total first reaches the target.
			// Example: target 600, records of 400 and 300 count it on the second record.
			if (!dayCounted && currentDayTime() >= targetDailyTime) {
				daysInSequence++;
				dayCounted = true;
			}
		}
		
		/**
		 * Checks whether the two date times fall on the same day.
		 * 
		 * @param comparisonDate first date to check
		 * @param date second date to check
		 * 
		 * @return true if the days match.
		 */
		final static boolean dateMatches(final DateTime comparisonDate, final DateTime date) {
			// Compares calendar fields in each DateTime's own zone. The same instant in different
			// zones can therefore land on different days.
			return comparisonDate.getYear() == date.getYear() && 
			comparisonDate.getDayOfYear() == date.getDayOfYear();
		}
		
		/**
		 * @return the first day added to this sequence.
		 */
		public final DateTime getFirstDay() {
			return this.firstDay;
		}
		
		/**
		 * @return the number of consecutive days in this sequence.
		 */
		public final int getDaysInSequence() {
			return daysInSequence;
		}
	}
}
