// Stand-in for ObjectBox's entity property class, which the first commit names only by the
// obfuscated name io.objectbox.e_2 (objectbox.Entity.getProperties returns an array of them).
// Nothing reads its members.
package io.objectbox

class e_2
