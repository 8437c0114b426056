package util.function;

/**
 * One-argument function returning R, also usable as an f7.c_2 of its result.
 */
public interface UnaryFunction<P1, R> extends f7.c_2<R> {

    R apply(P1 p1);
}
