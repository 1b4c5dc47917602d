/*
 * Exposes volume groups, derives total size and free space by summing across them, and looks up a
 * group by exact name.
 */
package com.sshtools.volman.core;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public interface StorageProvider extends Component {
    List<VolumeGroup> getVolumeGroups() throws IOException;

    default long getSize() {
        long sz = 0;
        try {
            for (var vg : getVolumeGroups())
                sz += vg.getSize();
        }
        catch (IOException e) {
            // Any IOException while listing discards the partial total and reports 0 instead of
            // propagating.
            sz = 0;
        }
        return sz;
    }

    default long getFree() {
        long sz = 0;
        try {
            for (var vg : getVolumeGroups())
                sz += vg.getFree();
        }
        catch (IOException e) {
            sz = 0;
        }
        return sz;
    }

    default VolumeGroup getVolumeGroup(String name) throws IOException {
        for (var vg : getVolumeGroups())
            if (vg.getName().equals(name))
                return vg;
        // Only an exact, case-sensitive name match is returned; otherwise this throws.
        throw new FileNotFoundException(String.format("No such volume group %s.", name));
    }
}
