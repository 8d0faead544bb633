package com.ebay.security.identityprovider;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.RuntimeContext;
import com.ebay.kernel.initialization.InitializationException;
import com.ebay.kernel.logger.Logger;
import com.ebay.kernel.resource.ResolverFactory;
import com.ebay.kernel.util.RopeBuffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;

public class IdentityProviderImpl implements IdentityProvider
{

	private static final String IDENTITIES_DIR = "identities";
	private static Logger s_logger = Logger.getInstance(IdentityProviderImpl.class);
	protected String m_identity = null;


   public IdentityProviderImpl() {
   }

	/**
	 * Loads the identity of the build's deliverable on first call. If loading fails, m_identity
	 * stays null and the next call tries again. Failures surface as an unchecked
	 * SecurityException.
	 */
	public String getIdentity() throws InitializationException
	{

		//If m_identity is null, it means this class has not been initialized

		if(m_identity == null) {
			s_logger.finest("default identityprovider is being initialized");
			initIdentity(AppBuildConfig.getInstance().getDeliverable());
		}

		return m_identity;
	}

	/**
	 * @param deliverable The deliverable to use for the identity
	 * @throws SecurityException if we're in production. In production you can only get identities based on
	 * the initialized deliverable. You cannot change the identity.
	 */
	public void setIdentity(String deliverable) throws SecurityException{

		//Check to make sure deliverable is not null
		if(deliverable == null) {
			throw new SecurityException("Must specify a deliverable name and NOT null!");
		}

		//Check to make sure that we are in QATE or development, we cannot set an identity in production
		if(AppBuildConfig.getInstance().isProduction()){
			throw new SecurityException("Identities cannot be dynamically assigned in production, only QATE!");
		}

		// Replaces any identity already loaded.
		initIdentity(deliverable);
	}

	private void initIdentity(String deliverable) {
		//It is expect that the deliverable need to exist before this function is called
		//initialize the identity
		try {
			//grab the proper identity file using the deliverable name
			File identityFile = getIdentityFile(deliverable);
			s_logger.finest("retrieved identity file: " + identityFile.getAbsolutePath());

			//get the identity from the file
			m_identity = getIdentityFromFile(identityFile);
			s_logger.finest("identity retrieved");
		}catch(Exception e){
			// Any lookup or read failure is rethrown unchecked, and m_identity keeps its previous
			// value.
			throw new SecurityException(e);
		}
	}

	protected File getIdentityFile(String deliverable) throws Exception{
		//grab the file which contains our identity info
		//If we are in a prod environment, we should grab the file from the configroot
		//otherwise from a local path

		boolean isProd = AppBuildConfig.getInstance().isProduction();
		String identitiesDir = null;
		if(isProd){
			URL configRoot = RuntimeContext.getExternalConfigRoot();
			// This is plain concatenation, so the config root path must end with a separator:
			// "/cfg/" gives "/cfg/identities".
			identitiesDir = configRoot.getPath() + IDENTITIES_DIR;
		}else{
			// Outside production the identities directory is resolved as a resource next to
			// IdentityProvider.
			identitiesDir = ResolverFactory.getInstance().getResource(IdentityProvider.class, IDENTITIES_DIR).getPath();


		}

		// Deliverable "foo" maps to identities/foo.xml.
		File identityFile = new File(identitiesDir, deliverable + ".xml");
		if(identityFile.exists()) {
			return identityFile;
		}

		String msg = "identity file not found. Please ensure that the identity file is named as " +
				deliverable + ".xml\n" + "The identity should exist in the dir " + identitiesDir;

		throw new Exception(msg);
	}

	private String getIdentityFromFile(File identityFile) throws Exception {
		try{
			BufferedReader reader = new BufferedReader(new FileReader(identityFile));

			//read the content of the identity line by line
			String line =null;
			RopeBuffer buf = new RopeBuffer();
			// Each line is re-terminated with "\n" and the last one is then removed, so line
			// breaks inside the file are kept as "\n" and no trailing newline remains. The file
			// needs at least one line.
			while((line = reader.readLine()) != null){
				buf.append(line +"\n");
			}

			//delete the trailing newline
			buf.deleteCharAt(buf.length() - 1);

			reader.close();
			return buf.toString();
		} catch (Exception e) {
			throw new Exception("Cannot get identity from " + identityFile.getAbsolutePath() + " " + e);
		}
	}

}
