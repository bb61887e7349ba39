package tw.com.valnevel.apps.ewhere.util;

/**
 * The service's holder for the state of the first-use tutorial. No screen reads or sets a
 * tutorial state yet, so it holds none.
 */
public class TutorialStateManager {
}
