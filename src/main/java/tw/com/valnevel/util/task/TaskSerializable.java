package tw.com.valnevel.util.task;

import java.io.Serializable;

/**
 * A queued job that can be stored and read back as a whole.
 */
public interface TaskSerializable extends Serializable {
}
