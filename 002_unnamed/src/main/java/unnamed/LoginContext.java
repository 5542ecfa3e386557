package unnamed;

/**
 * The base of a login context; EmptyLoginContext is the one that carries nothing.
 */
public abstract class LoginContext {
}
