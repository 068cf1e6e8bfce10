// Stand-in for the outside task API: a continuation that maps a finished task to the next one.
package tasks;

public interface TaskStep {
    ExposureCheck then(ExposureCheck task) throws Exception;
}
