/*
 * Contract listing the shared services a component needs supplied, from the core HandlerProvider
 * and bus to the location, session id and SIM readers.
 */
package lanrabex.core;

import lanrabex.bus.MessageDispatcher;
import lanrabex.device.DataStore;
import lanrabex.device.DeviceLock;
import lanrabex.session.IdGenerator;
import lanrabex.sim.SimCardDataProvider;

/**
 * The objects shared by the whole library, which the API component takes from outside.
 */
public interface ApiDependencies {
    HandlerProvider get();

    DeviceLock getLock();

    MessageDispatcher getBus();

    AlarmScheduler getAlarmManager();

    DataStore getLocation();

    IdGenerator getSessionIdGenerator();

    SimCardDataProvider getSimCardReader();
}
