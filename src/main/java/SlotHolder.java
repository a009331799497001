/**
 * Pairs a vector and an active flag with the GameMenu given at construction, kept as a final
 * owner.
 */
final class SlotHolder
{
    public Vec3 vector;
    public boolean active;

    private SlotHolder(GameMenu menu)
    {
        this.owner = menu;
    }

    SlotHolder(GameMenu menu, SlotHolder marker)
    {
        this(menu);
    }

    final GameMenu owner;
}
