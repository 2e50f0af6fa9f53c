/**
 * A walk over the draw list (GameScreen.neighborQuery, targetQuery, shotQuery, entityQuery):
 * cursor is -1 while idle.
 */
public class Query {
    /**
     * Being a short, it can index at most 32767 entries.
     */
    public short cursor;
    public boolean reverse;
    public short mask;
}
