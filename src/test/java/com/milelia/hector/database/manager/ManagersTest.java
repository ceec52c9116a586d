/*
 * Stores two cubes and inserts temperature, humidity and pressure readings for them out of time
 * order. It then checks that the managers' queries by cube and by start date return only that
 * cube's readings, oldest first. Finally the cube is deleted as the adapter does it, measure by
 * measure and then its record, and only the other cube's record and pressure reading must be left.
 */
package com.milelia.hector.database.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milelia.hector.activity.ConnectedCube;
import com.milelia.hector.database.model.Hector;
import com.milelia.hector.database.model.Humidity;
import com.milelia.hector.database.model.Pressure;
import com.milelia.hector.database.model.Temperature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /**
     * One hour in milliseconds; reading timestamps are whole hours after the epoch.
     */
    private static final long HOUR = 3600000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storesCubeAndItsReadingsInTimeOrderThenRemovesThem() {
        long cube = ConnectedCube.store("C0:FF:EE:00:00:01", "Salon").getId();
        long other = ConnectedCube.store("C0:FF:EE:00:00:02", "Cave").getId();
        Hector found = HectorManager.findByMacAddress(context, "C0:FF:EE:00:00:01");
        assertEquals(cube, found.getId().longValue());
        assertEquals("Salon", found.getName());
        // A newly stored cube comes out with state and Celsius mode both on and altitude 0.
        assertTrue(found.getState() && found.getCelsiusMode());
        assertEquals(0, found.getAltitude().intValue());
        // An unknown MAC address gives null.
        assertNull(HectorManager.findByMacAddress(context, "C0:FF:EE:00:00:03"));

        // Stored as the history download stores them, one list per measure, not in time order.
        List<Temperature> temperatures = new ArrayList<>();
        List<Humidity> humidities = new ArrayList<>();
        List<Pressure> pressures = new ArrayList<>();
        // Hours 3, 1 and 2 go in in that order, so only sorting by timestamp can return them as 1,
        // 2, 3. Temperatures are then 21.5 to 23.5, humidities 41 to 43 and pressures 1001 to
        // 1003.
        for (int hour : new int[]{3, 1, 2}) {
            Temperature t = new Temperature();
            t.setHectorId(cube);
            t.setValue(20.5 + hour);
            t.setTimestamp(hour * HOUR);
            temperatures.add(t);
            Humidity h = new Humidity();
            h.setHectorId(cube);
            h.setValue(40 + hour);
            h.setTimestamp(hour * HOUR);
            humidities.add(h);
            Pressure p = new Pressure();
            // Hour 3's pressure belongs to the other cube, which leaves this cube with pressures
            // only at hours 1 and 2.
            p.setHectorId(hour == 3 ? other : cube);
            p.setValue(1000 + hour);
            p.setTimestamp(hour * HOUR);
            pressures.add(p);
        }
        TemperatureManager.insertOrReplaceInTx(context, temperatures);
        HumidityManager.insertOrReplaceInTx(context, humidities);
        PressureManager.insertOrReplaceInTx(context, pressures);

        assertEquals(Arrays.asList(21.5, 22.5, 23.5), values(TemperatureManager.getAllTemperaturesByHector(context, cube), Temperature::getValue));
        // The start date is inclusive: from 2 h, the readings at 2 h and 3 h come back, 22.5 and
        // 23.5.
        assertEquals(Arrays.asList(22.5, 23.5), values(TemperatureManager.getAllTemperaturesFromOneDate(context, cube, 2 * HOUR), Temperature::getValue));
        assertEquals(Arrays.asList(42, 43), values(HumidityManager.getHumiditiesByHectorWithOneDate(context, cube, 2 * HOUR), Humidity::getValue));
        // The other cube's pressure is left out.
        assertEquals(Arrays.asList(1001, 1002), values(PressureManager.getAllPressuresByHector(context, cube), Pressure::getValue));
        // From 2 h this cube has only its 2 h pressure, because the 3 h one is the other cube's.
        assertEquals(Arrays.asList(1002), values(PressureManager.getPressuresByHectorWithOneDate(context, cube, 2 * HOUR), Pressure::getValue));

        // As HectorAdapter.removeHector deletes a cube.
        TemperatureManager.removeByHectorId(context, cube);
        HumidityManager.removeByHectorId(context, cube);
        PressureManager.removeByHectorId(context, cube);
        HectorManager.remove(context, found);
        assertTrue(TemperatureManager.loadAll(context).isEmpty());
        assertTrue(HumidityManager.loadAll(context).isEmpty());
        assertEquals(Arrays.asList(1003), values(PressureManager.loadAll(context), Pressure::getValue));
        assertEquals(Arrays.asList("Cave"), values(HectorManager.loadAll(context), Hector::getName));
    }

    /**
     * Maps each item through the getter so a result list can be compared with Arrays.asList. The
     * boxed types must match, so Integer is expected for humidity and pressure values.
     */
    private static <T> List<Object> values(List<T> list, Function<T, Object> value) {
        List<Object> values = new ArrayList<>();
        for (T item : list) {
            values.add(value.apply(item));
        }
        return values;
    }
}
