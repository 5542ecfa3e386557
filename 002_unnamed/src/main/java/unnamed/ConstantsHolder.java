package unnamed;

final class ConstantsHolder
{

    private ConstantsHolder()
    {
    }

    static final Services manager = new Services();

}
