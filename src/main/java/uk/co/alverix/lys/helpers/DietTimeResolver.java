package uk.co.alverix.lys.helpers;

import java.util.Calendar;

import uk.co.alverix.lys.domain.DaySchedule;
import uk.co.alverix.lys.utils.LYSApplication;

public class DietTimeResolver {

    public static DietPeriod getCurrentPeriod()
    {
        // This condition check if diet period is a current active period
        // if yes then only return particular period else none.
        DietPeriod dietPeriod = DietPeriod.NONE;

        Calendar currentTime = Calendar.getInstance();
        String currentDate = DateHelper.formatDateMillis(currentTime.getTime().getTime());

        //get currentTime in minutes of day
        // get morning offset
        //get sleep offset
        DaySchedule todaysOffset = LYSApplication.getDataStore().getDaySchedule(currentDate);

        // Minutes since midnight, e.g. 14:30 -> 870.
        int minuteOfTheDay = currentTime.get(Calendar.HOUR_OF_DAY)*60 + currentTime.get(Calendar.MINUTE);

        int morningOffset = todaysOffset!=null? SleepTimePrefs.slotsToMinutes(todaysOffset.getMorningOffset()):SleepTimePrefs.getWakeMinutes();
        int nightOffset = todaysOffset!=null?SleepTimePrefs.slotsToMinutes(todaysOffset.getNightOffset()):SleepTimePrefs.getBedMinutes();

        // The checks run in order, so an overlap goes to the first match. With wake 420 and bed
        // 1380, MORNING is 420-600, NIGHT is 1230-1380 and DAY is 601-1229. Any other minute gives
        // NONE.
        if(morningOffset <= minuteOfTheDay && minuteOfTheDay <= morningOffset + (180.0F)){
            dietPeriod =  DietPeriod.MORNING;

        }else if(nightOffset - 150.0F <= minuteOfTheDay && minuteOfTheDay <= nightOffset){

            dietPeriod =  DietPeriod.NIGHT;

        }else if(morningOffset + 180.0F <= minuteOfTheDay && minuteOfTheDay <= nightOffset){
            dietPeriod =  DietPeriod.DAY;
        }else{
            dietPeriod = DietPeriod.NONE;
        }

        return dietPeriod;
    }
}
