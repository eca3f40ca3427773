package util.data;

/**
 * Constructed by Main; it holds nothing yet.
 */
public class DataCache {
}
