// Stand-in for the outside task API: factory of already finished tasks.
package common;

import tasks.ExposureCheck;

public final class Results {
    public static ExposureCheck completed(Object value) {
        ExposureCheck task = new ExposureCheck();
        task.setResult(value);
        return task;
    }
}
