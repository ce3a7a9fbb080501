/*
 * Keeps one in-memory list of Event objects and answers queries over it: the events on a given
 * day, upcoming events, and the next pending alarm with its display text. The list is written to
 * and read from a data stream as a count followed by each event. Loading also registers the first
 * event of every repeating series with the shared RepeatingEventHolder. The day query stops early
 * once an event starts beyond the requested day, so it relies on sort() having ordered the list
 * and rebuilt the year index. Repeat id 0 marks a non-repeating event, and the methods that work
 * on a whole series ignore it.
 */
package com.jaldalor.shiftcal.data;

import com.jaldalor.shiftcal.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class EventHolderO
{

    /**
     * Single shared instance, created eagerly; getHolder builds a new one only after
     * releaseResources has cleared this reference.
     */
    private static EventHolderO holder = new EventHolderO();
    RepeatingEventHolder repeatHolder = RepeatingEventHolder.getHolder();
    /**
     * Scratch calendars reused by the query and formatting methods instead of being allocated on
     * each call.
     */
    GregorianCalendar startCal = new GregorianCalendar();
    GregorianCalendar endCal = new GregorianCalendar();
    GregorianCalendar compCal = new GregorianCalendar();
    GregorianCalendar textCal = new GregorianCalendar();
    /**
     * List index of the event chosen by the most recent getNextEventAlarm call.
     */
    int eventAlarmId = 0;
    /**
     * The same list object is returned by getEvents and getAllFutureEvents, and each call clears
     * and refills it, so a caller holding an earlier result will see it change.
     */
    ArrayList<Event> returnList = new ArrayList<Event>();
    /**
     * Maps a year to the list index of the first event starting in that year; filled by createMap.
     */
    HashMap<Integer, Integer> eventStartPos = new HashMap<Integer, Integer>();
    Event testEvent = new Event();
    ArrayList<Event> list = new ArrayList<>();

    long lowestAlarm, eventStart;

    public static EventHolderO getHolder()
    {
        if(holder == null)
        {
            holder = new EventHolderO();
        }
        return holder;
    }

    public void add(Event evt)
    {
        list.add(evt);
    }

    public int getCount()
    {
      return list.size();
    }

    public Event get(int i)
    {
        // An index past the end returns null rather than throwing.
        if(list.size() <= i) return null;
        return list.get(i);
    }

    public void removeLast()
    {
        list.remove(list.size() - 1);
    }

    public int getNextRepeatId()
    {
        int next = 1;
        boolean test;
        // keep scanning until no event uses the candidate id
        do
        {
            test = true;
            for (int i = 0; i < list.size(); i++)
            {
                testEvent = list.get(i);
                if (testEvent.getRepeatId() == next)
                {
                    next++;
                    test = false;
                }
            }
        } while (!test);
        // Example: with repeat ids 2 then 1 in the list, the first pass bumps next to 2, the
        // second pass bumps it to 3, and the third pass finds no match, so 3 is returned; an empty
        // list gives 1, never the reserved 0.
        return next;
    }

    public long getNextEventAlarm(StringBuilder eventText, StringBuilder descriptionText, boolean is24)
    {
        long timeNow = System.currentTimeMillis();

        // Starting at Long.MAX_VALUE lets any alarm beat it, but only alarms strictly after the
        // current time qualify.
        lowestAlarm = Long.MAX_VALUE;
        eventAlarmId = 0;

        for (int i = 0; i < list.size(); i++)
        {
            testEvent = list.get(i);

            if ((testEvent.isAlarmSet()) && (testEvent.getAlarmTime() < lowestAlarm) && (testEvent.getAlarmTime() > timeNow))
            {
                eventAlarmId = i;
                lowestAlarm = testEvent.getAlarmTime();

                // The buffers are cleared each time a lower alarm is found, so after the loop they
                // describe only the event finally chosen.
                eventText.setLength(0);
                descriptionText.setLength(0);

                eventStart = testEvent.getStartTime();


                //if we have a description, use this instead of dates
                if(testEvent.getDescription() != null && !testEvent.getDescription().equalsIgnoreCase(""))
                {
                    eventText.append(testEvent.getTitle() + " (" + getTextFromLong(eventStart, testEvent.getFinishTime(), testEvent.isAllDay(), is24) + ")");
                    descriptionText.append(testEvent.getDescription());
                }else{
                    eventText.append(testEvent.getTitle());
                    descriptionText.append(
                            getTextFromLong(eventStart, testEvent.getFinishTime(), testEvent.isAllDay(), is24)
                    );
                }

            }
        }

        // With no qualifying alarm the method returns 0 and zeroes the start time, while
        // eventAlarmId keeps its reset value 0, so callers should test for a 0 result before using
        // the id.
        if (lowestAlarm == Long.MAX_VALUE)
        {
            lowestAlarm = 0;
            eventStart = 0;
        }

        return lowestAlarm;
    }

    private String getTextFromLong(long start, long end, boolean allDay, boolean is24)
    {
        String output;
        if(allDay)
        {
            output = "All Day";
        }else{
            textCal.setTimeInMillis(start);
            // Example: a start at 13:05 with is24 false gives "1:05 PM", and with is24 true gives
            // "13:05"; the hour is never padded, but minutes always have two digits.
            output =  sortHour(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24) + ":" + tidyNumber(textCal.get(GregorianCalendar.MINUTE)) + suffix(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24);

            textCal.setTimeInMillis(end);

            output += " - " + sortHour(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24) + ":" + tidyNumber(textCal.get(GregorianCalendar.MINUTE))  + suffix(textCal.get(GregorianCalendar.HOUR_OF_DAY), is24);
        }

        return output;
    }

    private String suffix(int hourOfDay, boolean is24)
    {
        if(is24)
        {
            return "";
        }else{
            if(hourOfDay >= 12)
            {
                return " PM";
            }else{
                return " AM";
            }
        }
    }

    private String sortHour(int hourOfDay, boolean is24)
    {
        if(is24)
        {
            return "" + hourOfDay;
        }else{
            // 12-hour conversion: hours 13 to 23 become 1 to 11, hour 0 becomes 12, and 12 stays
            // 12, and suffix labels hours from 12 up as PM.
            if (hourOfDay > 12)
            {
                hourOfDay -= 12;
            }
            if (hourOfDay == 0)
            {
                hourOfDay = 12;
            }

            return "" + hourOfDay;
        }
    }

    private String tidyNumber(int i)
    {
        if(i < 10)
        {
            return "0" + i;
        }else{
            return i + "";
        }
    }

    /**
     *
     * @return the event id in the arraylist to get
     */

    public int getEventAlarmId()
    {
        return eventAlarmId;
    }

    public long getEventStartTime()
    {
        return eventStart;
    }

    public void createMap()
    {
        // Rebuilt from scratch each time; addToMap keeps only the first index seen for each year,
        // which is that year's earliest event once the list is sorted.
        eventStartPos.clear();

        Event event;
        for(int i = 0; i < list.size(); i++)
        {
            event = list.get(i);
            testEvent = event;
            startCal.setTimeInMillis(event.getStartTime());

            //store year
            addToMap(startCal.get(GregorianCalendar.YEAR), i);
        }
    }

    private void addToMap(int year, int pos)
    {
        if(eventStartPos.containsKey(year))
        {
           return;
        }else{
           eventStartPos.put(year, pos);
        }
    }

    public ArrayList<Event> getEvents(int year, int month, int dayOfMonth, ArrayList<Integer> startPos)
    {
        returnList.clear();
        startPos.clear();
        Event event;
        int pos = getEventStartPos(year);

        for(int i = pos; i < list.size(); i++)
        {
            if(i == -1)
            {
                return returnList;
            }
            event = list.get(i);
            testEvent = event;

            // Midnight of the requested day; the month is zero-based, as GregorianCalendar
            // expects.
            compCal.set(year, month, dayOfMonth, 0, 0, 0);
            compCal.set(GregorianCalendar.MILLISECOND, 0);
            startCal.setTimeInMillis(event.getStartTime());
            // Moving the start back one day, combined with strict comparisons, matches days the
            // event overlaps. Example: an event from 10 March 09:00 to 17:00 gives 9 March 09:00.
            // Midnight on the 10th falls between the two, so the event is included, while midnight
            // on the 11th is not before the finish.
            startCal.add(GregorianCalendar.DAY_OF_MONTH, -1);
            endCal.setTimeInMillis(event.getFinishTime());

            if(compCal.after(startCal) && compCal.before(endCal))
            {
                returnList.add(event);
                startPos.add(i);
            }
            // When the day's midnight is earlier than the shifted start, this event begins after
            // the requested day, and so does every later event in a sorted list.
            if(compCal.before(startCal))
            {
                //exit as events have possibly finished
                return returnList;
            }

        }

        return returnList;

    }

    private int getEventStartPos(int year)
    {
      Integer pos = eventStartPos.get(year);
      if(pos == null)
      {
          pos = -1;
      }
       return 0;
    }

    public ArrayList<Event> getAllFutureEvents(int maxNum, int year, int month, int day, ArrayList<Integer> startPos)
    {
        returnList.clear();
        startPos.clear();
        Event event;
        int pos = 0;
        int found = 0;
        for(int i = pos; i < list.size(); i++)
        {
            event = list.get(i);
            testEvent = event;

            // Keeps events finishing after midnight of the given day; the count is checked after
            // each event, and the loop stops once found reaches maxNum.
            compCal.set(year, month, day, 0, 0, 0);
            endCal.setTimeInMillis(event.getFinishTime());

            if(compCal.before(endCal))
            {
                returnList.add(event);
                startPos.add(i);
                found++;
            }
            if(found >= maxNum)
            {
               break;
            }
        }
        return returnList;
    }

    public void remove(int eventPos)
    {
        if(list.size() <= eventPos) return;
        list.remove(eventPos);
    }
    public void saveData(DataOutputStream daos, boolean alarms) throws IOException
    {
        // The count goes first so that loadData knows how many events to read; the alarms flag is
        // passed through to each Event.saveData.
        daos.writeInt(list.size());
        Event event;
        for(int i = 0; i < list.size(); i++)
        {
            event = list.get(i);
            if(event != null)
            {
                event.saveData(daos, alarms);
            }
        }
    }

    public void clearData()
    {
        list.clear();
    }

    public void loadData(DataInputStream dais, int varient) throws IOException
    {
        // Both this list and the repeat holder are cleared, so loading replaces the existing data
        // rather than merging with it.
        list.clear();
        repeatHolder.clear();
        int size = dais.readInt();
        Utils.log("Events size: " + size);
        Event event;
        for(int i = 0; i < size; i++)
        {
            event = new Event();
            if(!event.loadData(dais, varient))
            {
                // A failed event aborts the load with an IOException, leaving the events read so
                // far in the list.
                throw new IOException();
            }
            
            // The alarm is recomputed for each loaded event, so getNextEventAlarm works right
            // after loading.
            event.calculateAlarm();
            //add any repeating events
            if(event.repeating && event.firstRepeater)
            {
                repeatHolder.addRepeatingEvent(event.getRepeatId(), event);
            }
            list.add(event);
        }
    }

    public void clear()
    {
        list.clear();
    }

    public void releaseResources()
    {
        // Drops only the static reference: the next getHolder call creates a fresh, empty
        // instance, while existing references keep the old one.
        holder = null;
    }

    public void sort()
    {
        // Uses Event's natural ordering; createMap must run afterwards because the sort shifts the
        // indices it records.
        Collections.sort(list);
        createMap();
    }

    public void removeAllFuture(int i) {

        // Removes the event at i and every later event sharing its repeat id, keeping earlier
        // ones; a non-repeating event removes only itself.
        Event event = list.get(i);
        int repeatId = event.getRepeatId();

        //check for no repeat id
        if(repeatId == 0)
        {
            list.remove(i);
            return;
        }

        boolean matching = true;
        while(matching)
        {
            boolean found = false;
            if(i < list.size())
            {
                event = list.get(i);
                if(event.getRepeatId() == repeatId)
                {
                    list.remove(i);
                    found = true;
                }
                //only move on when nothing was removed at this position
                if(!found)
                {
                    i++;
                }
            }
            else
            {
                //exit as we are out of bounds
                return;
            }
        }
    }

    public void ensure(int repeatId)
    {
        if(repeatId == 0)
        {
            return;
        }

        boolean found = false;
        // The first match in list order gets firstRepeater set and all later matches have it
        // cleared, so after sort the earliest remaining event of the series is the one marked.
        for(int i = 0; i < list.size(); i++)
        {
            Event event = list.get(i);
            testEvent = event;

            if(event != null)
            {
                if(event.getRepeatId() == repeatId)
                {
                    if(!found)
                    {
                        testEvent.firstRepeater = true;
                        found = true;
                    }else{
                        testEvent.firstRepeater = false;
                    }
                }
            }
        }

        //if there is no repeater,
        //remove this item from the
        //repeating hashmap
        if(!found)
        {
            repeatHolder.remove(repeatId);
        }
    }

    public void copyAll(int repeatId, Event copy)
    {
        if(repeatId == 0)
        {
            return;
        }

        for(int i = 0; i < list.size(); i++)
        {
            Event event = list.get(i);
            testEvent = event;

            if(event != null && testEvent.getRepeatId() == repeatId)
            {
                // Every event in the series is updated from the given event through Event.copy.
                testEvent.copy(copy);
            }


        }
    }


}
