package app.bridge;

/**
 * kind controls whether a stack trace is captured.
 */
public final class ErrorWithFlag extends Exception {
    public static final int DEFAULT_FLAG = 0;
    public final int kind;

    public ErrorWithFlag(String str, int i) {
        // Throwable's constructor fills the stack trace before kind is set, so kind 1 turns it off here.
        super(str, null, true, i != 1);
        this.kind = i;
    }

    @Override
    public Throwable fillInStackTrace() {
        // kind 1 returns without capturing a stack trace; every other kind records one as usual.
        switch (this.kind) {
            case 1:
                synchronized (this) {
                }
                return this;
            default:
                return super.fillInStackTrace();
        }
    }

    public ErrorWithFlag() {
        super();
        // The no-argument form uses kind 4, which records a stack trace.
        this.kind = 4;
    }
}
