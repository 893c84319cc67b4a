// Stand-in for the maker's analytics library (not the real package): events are written to the
// log instead of being sent anywhere.
package analytics;

import platform.Device;

import java.util.Arrays;

public class Analytics {
    public static class Event {
        public String name;

        public Event(String name) {
            this.name = name;
        }
    }

    public static void record(Event event, Object... values) {
        Device.log("Analytics: " + event.name + " " + Arrays.toString(values));
    }
}
