/*
 * Stand-in for the store library's IStoreManager (outside code not served here): the key-value
 * store interface this project calls.
 */
package hyperion.hap;

public interface IStoreManager {
    void saveString(String key, String value);

    String loadString(String key);
}
