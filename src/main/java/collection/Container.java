package collection;

/**
 * Only what ValidationUtils' static block uses: a generic class made with no arguments.
 */
public class Container<T> {
}
