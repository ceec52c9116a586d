/*
 * Builds the point lists drawn on a device's graph for one date. It reads humidity, pressure or
 * temperature rows through the database managers and wraps each one as a GraphValue holding its
 * value and timestamp. Humidity and temperature points also carry the device's lower and upper
 * limits, taken from the stored Hector or from defaults. Temperature values follow the device's
 * Celsius or Fahrenheit mode.
 */
package com.milelia.hector.util;

import android.content.Context;

import com.milelia.hector.database.manager.HectorManager;
import com.milelia.hector.database.manager.HumidityManager;
import com.milelia.hector.database.manager.PressureManager;
import com.milelia.hector.database.manager.TemperatureManager;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;
import com.milelia.hector.model.GraphValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class GetPointGraphView {

    /**
     * Points keep the order in which HumidityManager returns the rows for that date; no sorting
     * happens here.
     */
    public static ArrayList<GraphValue> pointHumidity(Context context, Long hectorId, Long dateTimestamp)
    {
        ArrayList<GraphValue> points = new ArrayList<>();
        List<Humidity> humiditiesFromOneDate = HumidityManager.getHumiditiesByHectorWithOneDate(context, hectorId, dateTimestamp);
        Hector hector = HectorManager.findById(context, hectorId);
        // Unset limits fall back to 50 for the minimum and 70 for the maximum, and each side is
        // replaced only by its own stored value, so a stored minimum of 40 with no maximum gives
        // limits of 40 and 70.
        Integer hygro_min = (hector.getHygro_min() == null) ? 50 : hector.getHygro_min();
        Integer hygro_max = (hector.getHygro_max() == null) ? 70 : hector.getHygro_max();


        for (Humidity humidity : humiditiesFromOneDate)
        {
            Integer value = humidity.getValue();
            Long timestamp = humidity.getTimestamp();
            GraphValue pointGraph;
            if (hygro_min != null && hygro_max != null)
            {
                // The Integer reading is unboxed and widened to float, so 55 becomes 55.0.
                pointGraph = new GraphValue(Float.valueOf(value), timestamp, hygro_min,hygro_max);
            } else
            {
                pointGraph = new GraphValue(Float.valueOf(value), timestamp);
            }
            // Humidity points carry no Celsius flag, unlike temperature points, which take the
            // device's mode.
            pointGraph.setCelsiusMode(null);
            points.add(pointGraph);
        }
        return points;
    }

    /**
     * Pressure points get no limits, only their value and timestamp, and carry no Celsius flag.
     */
    public static ArrayList<GraphValue> pointPressure(Context context, Long hectorId, Long dateTimestamp){
        ArrayList<GraphValue> points = new ArrayList<>();
        List<Pressure> pressuresFromOneDate = PressureManager.getPressuresByHectorWithOneDate(context, hectorId, dateTimestamp);

        for (Pressure pressure : pressuresFromOneDate)
        {
            Integer value = pressure.getValue();
            Long timestamp = pressure.getTimestamp();
            GraphValue pointGraph;

            pointGraph = new GraphValue(Float.valueOf(value), timestamp);
            pointGraph.setCelsiusMode(null);
            points.add(pointGraph);
        }
        return points;
    }

    /**
     * Get the temperature list from the database
     * For the temperature list we set  the limits with minimum temperature and maximum temperature.
     *
     * @param context
     * @param hectorId
     * @return GraphValue List
     */
    public static ArrayList<GraphValue> pointTemperature(Context context, Long hectorId, Long dateTimestamp)
    {
        ArrayList<GraphValue> points = new ArrayList<>();
        final List<Temperature> allTemperatures = TemperatureManager.getAllTemperaturesFromOneDate(context, hectorId, dateTimestamp);
        Hector hector = HectorManager.findById(context, hectorId);
        int lowerLimit;
        int upperLimit;
        Integer temp_min;
        Integer temp_max;

        // An unknown hector id returns an empty list instead of failing, because the readings loop
        // runs only inside this branch.
        if (hector != null)
        {
            // With no stored limits and Celsius mode on, the limits are 5 and 20; in Fahrenheit
            // mode these same defaults are converted first.
            temp_min = (hector.getTemp_min() == null) ? 5 : hector.getTemp_min();
            temp_max = (hector.getTemp_max() == null) ? 20 : hector.getTemp_max();
            // Both limits are in the hector's display unit; they are converted and rounded when
            // Celsius mode is off.
            lowerLimit = hector.getCelsiusMode() ? temp_min : (int) Tools.convertCelsiusToFahrenheitRounded(temp_min);
            upperLimit = hector.getCelsiusMode() ? temp_max : (int) Tools.convertCelsiusToFahrenheitRounded(temp_max);

            for (Temperature temp : allTemperatures)
            {
                // Readings keep their fraction in both modes; only the limits above are cut to
                // whole degrees.
                Double value = (hector.getCelsiusMode()) ? temp.getValue().doubleValue() : Tools.convertCelsiusToFahrenheit(temp.getValue().doubleValue());
                Long timestamp = temp.getTimestamp();
                GraphValue pointGraph = new GraphValue(Float.valueOf(value.floatValue()),
                        timestamp, lowerLimit, upperLimit);
                // Each point records the device's Celsius mode alongside its value and limits.
                pointGraph.setCelsiusMode(hector.getCelsiusMode());
                points.add(pointGraph);
            }
        }

        return points;

    }


    /**
     * Get a list of fake temperature stuff.
     */
    private static List<Temperature> getFakeTemp(long hectorId)
    {
        final List<Temperature> arr = new ArrayList<>();
        DateTime time = new DateTime();
        for (int i = 0; i < 113; i++)
        {
            Temperature t = new Temperature();
            t.setHectorId(hectorId);
            t.setValue(Tools.randomDouble(17d, 12d));
            t.setTimestamp(time.minusHours(i).getMillis());

            arr.add(t);
        }
        Collections.reverse(arr);
        return arr;
    }


}
