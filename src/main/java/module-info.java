/**
 * Exports the core API, requires the JSON processing and progress libraries transitively, and
 * declares the five factory types loaded through ServiceLoader. It registers built-in Linux
 * implementations for four of them; no remote factory is registered here.
 */
module com.sshtools.volman.core {
    exports com.sshtools.volman.core;
    requires transitive java.json;
	requires transitive com.sshtools.sequins;
    uses com.sshtools.volman.core.StorageProviderFactory;
    uses com.sshtools.volman.core.UserProviderFactory;
    uses com.sshtools.volman.core.MountProviderFactory;
    uses com.sshtools.volman.core.ShareProviderFactory;
    uses com.sshtools.volman.core.RemoteProviderFactory;
    provides com.sshtools.volman.core.StorageProviderFactory with com.sshtools.volman.core.impl.BasicLinuxStorageProviderFactory;
    provides com.sshtools.volman.core.UserProviderFactory with com.sshtools.volman.core.impl.BasicLinuxUserProviderFactory;
    // Two share factories are registered, so both become share providers and createShare shares
    // through each one.
    provides com.sshtools.volman.core.ShareProviderFactory with com.sshtools.volman.core.impl.BasicLinuxNFSShareProviderFactory,
        com.sshtools.volman.core.impl.BasicLinuxSambaShareProviderFactory;
    provides com.sshtools.volman.core.MountProviderFactory with com.sshtools.volman.core.impl.BasicLinuxMountProviderFactory;
}
