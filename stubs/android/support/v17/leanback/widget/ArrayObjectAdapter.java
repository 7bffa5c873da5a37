package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's ArrayObjectAdapter, which no registry here serves.
 * FLCategory only holds it as a type, so it has no members.
 */
public class ArrayObjectAdapter {
}
