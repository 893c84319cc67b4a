// Stand-in for the maker's platform library (not the real package): a result handler whose
// values map the caller fills before onResult runs, e.g. a text input puts "Text".
package platform;

import java.util.HashMap;

public abstract class Callback {
    public HashMap<String, Object> values = new HashMap<>();

    public abstract void onResult();
}
