package util.function;

/**
 * One-argument function returning R, also usable as a kotlin.Function of its result.
 */
public interface UnaryFunction<P1, R> extends kotlin.Function<R> {

    R apply(P1 p1);
}
