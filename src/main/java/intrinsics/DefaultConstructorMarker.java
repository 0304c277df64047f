package intrinsics;

/**
 * Marks the synthetic constructors that take default arguments; only null is passed.
 */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
