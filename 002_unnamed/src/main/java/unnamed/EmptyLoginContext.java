package unnamed;

public final class EmptyLoginContext extends LoginContext {
}
