/*
 * A mutable two-field holder with value equality: null fields compare equal to null, and the hash
 * XORs the two field hashes, so (a, b) and (b, a) hash alike.
 */
package app.util;

public class Pair<F,S>
{
    public F first;
    public S second;

    @Override
    public String toString()
    {
        return "Pair{" + first + " " + second + "}";
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Pair)) return false;
        Pair that = (Pair) o;
        return java.util.Objects.equals(that.first, this.first) && java.util.Objects.equals(that.second, this.second);
    }

    @Override
    public int hashCode()
    {
        final int f = (this.first == null) ? 0 : this.first.hashCode();
        final int s = (this.second == null) ? 0 : this.second.hashCode();
        return f ^ s;
    }
}
