package unnamed;

/**
 * 协议处理桩类
 */
public final class DefaultStubHandler extends NamedCount{

}
