/*
 * Registers an HDFS file system authentication service during boot, but only when the Hadoop
 * configuration reports Kerberos, and removes it by type on release. The module also reports fixed
 * descriptor metadata.
 */
package com.qualara.ae.hdfs.auth;

import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.hadoopcommon.HdfsAuthenticator;
import com.qualara.ae.hdfs.auth.impl.HdfsAuth;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * Implementation of {@link ReleasableModule} for HDFS service authentication 
 * purposes
 * 
 */
public class HdfsAuthModule implements ReleasableModule {
	/**
	 * A fresh Hadoop configuration is built on each call, so the Kerberos check reflects the
	 * configuration at boot time; otherwise nothing is registered.
	 */
	@Override
	public void boot() {
		// if hadoop leverages kerberos, then we register a new HdfsAuth instance
		if (HdfsAuthenticator.getInstance().isKerberos(ConfigUtils.buildConfiguration())) {
			ServiceRegistrar.get().registerService(FileSystemAuth.class, new HdfsAuth());
		}
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// Each call returns a new anonymous descriptor whose values are all constant strings.
		return new ModuleDescriptor() {
			/**
			 * @see com.qualara.ae.module.ModuleDescriptor#getBuild()
			 */
			public String getBuild() {
				return "4";
			}

			/**
			 * @see com.qualara.ae.module.ModuleDescriptor#getCopyright()
			 */
			public String getCopyright() {
				return "(c) Copyright Example Corp. 2011, 2012";
			}

			/**
			 * @see com.qualara.ae.module.ModuleDescriptor#getModuleName()
			 */
			public String getModuleName() {
				return "hdfsauth";
			}

			/**
			 * @see com.qualara.ae.module.ModuleDescriptor#getVendor()
			 */
			public String getVendor() {
				return "Example Corp";
			}

			/**
			 * @see com.qualara.ae.module.ModuleDescriptor#getVersion()
			 */
			public String getVersion() {
				return "3.2.3.0";
			}
		};
	}

	/**
	 * @see com.qualara.ae.module.ReleasableModule#release()
	 */
	@Override
	public void release() {
		// Removal is keyed only by the FileSystemAuth type, matching the key that boot registers
		// under.
		ServiceRegistrar.get().removeService(FileSystemAuth.class);
	}

}
