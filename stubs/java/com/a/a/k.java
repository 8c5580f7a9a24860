// Stand-in for an outside library class known only by its shrunk name com.a.a.k. MainActivity
// only constructs it (no arguments) and never calls it, so it has no members of its own.
package com.a.a;

public class k {
}
