// Stand-in for the coroutine core's Result checks: a frame resumed with a Failure rethrows it.
package unnamed;

public final class ResultChecks {
    private ResultChecks() {}

    /** What a continuation is resumed with when the call it waited for failed. */
    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }

    public static void throwOnFailure(Object result) throws Throwable {
        if (result instanceof Failure) throw ((Failure) result).exception;
    }
}
