/*
 * Passes every file operation to delegate unchanged, with three exceptions. g returns a fresh list
 * copy after passing it to xe.n_2.L, and i rebuilds the metadata when its d field is set. k first
 * creates any missing parent directories.
 */
package app.support

import hg.g0_2
import hg.i0_2
import hg.n_2
import hg.t_2
import hg.z_2

public class ForwardingFileSystem public constructor(
    public val delegate: n_2,
) : n_2() {
    override fun a(file: z_2): g0_2 = delegate.a(file)

    override fun b(source: z_2, target: z_2) {
        delegate.b(source, target)
    }

    override fun c(dir: z_2) {
        delegate.c(dir)
    }

    override fun d(path: z_2) {
        delegate.d(path)
    }

    override fun g(dir: z_2): List<z_2> {
        val result = ArrayList<z_2>()
        for (path in delegate.g(dir) as Iterable<z_2>) {
            result.add(path)
        }
        xe.n_2.L(result)
        return result
    }

    override fun i(path: z_2): c1.e_2? {
        val metadata = delegate.i(path) ?: return null
        // Metadata without d is returned as it came. Otherwise a new c1.e_2 is built from the same
        // fields, with d typed as a path.
        val symlinkTarget = metadata.d as z_2? ?: return metadata
        return c1.e_2(
            metadata.b,
            metadata.c,
            symlinkTarget,
            metadata.e as Long?,
            metadata.f as Long?,
            metadata.g as Long?,
            metadata.h as Long?,
            metadata.i_2 as Map<*, *>,
        )
    }

    override fun j(file: z_2): t_2 = delegate.j(file)

    override fun k(file: z_2): g0_2 {
        // Create missing parent directories, outermost first.
        file.b()?.let { parent ->
            val createdDirs = ArrayDeque<z_2>()
            var current: z_2? = parent
            // Walks upward until it finds a directory that this file system's f accepts, or
            // reaches the root. addFirst puts the outermost missing directory first, so for
            // a/b/c.txt with only a present, only a/b is created.
            while (current != null && !f(current)) {
                createdDirs.addFirst(current)
                current = current.b()
            }
            for (dir in createdDirs) {
                delegate.c(dir)
            }
        }

        return delegate.k(file)
    }

    override fun l(file: z_2): i0_2 = delegate.l(file)

    override fun toString(): String = "${ForwardingFileSystem::class.simpleName}($delegate)"
}
