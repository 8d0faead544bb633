package com.ebay.kernel.service.invocation.client.sendmail;

import com.ebay.kernel.logger.LogLevel;
import com.ebay.kernel.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * It is used to buffer email jobs into the sendmail queues.
 */
class SendMailQueueFileGenerator{

	/**
	 * Every line written to the tf control file ends with CRLF, including the header lines and the
	 * terminating dot line.
	 */
	private static final String EOL = "\r\n";

	//Some SMTP headers
	private static final String FROM = "From"; //From
	private static final String RETPATH = "Return-Path"; //Return-Path
	private static final String MVERSION = "Mime-Version"; //Mime-Version
	private static final String DFLT_MVERSION = "1.0";
	private static final String DATE = "Date"; //Date

	// set of std headers which we munge and move to head of H lines of qf file.
	private static final String[] s_std_headers = {
		RETPATH, // Return-Path Addr
		"To", 		   //To Addr
		"Cc", 		   //Cc Addr
		FROM,
		"Comment"			//Comment
		, MVERSION
		, "Content-Transfer-Encoding"  //CTE
		, "Content-Type"	//Content-Type
		, "Subject"			//Subject
		, DATE };


	/**
	 * Each header in the control file is written as "H" + name + ": " + value, for example
	 * "HSubject: Hello".
	 */
	private static final String H = "H";
	private static final String HSEP = ": ";

	/**
	 * The df, tf and qf files share one root name, so the three prefixes below tie one message's
	 * files together.
	 */
	private static final String DF = "df";
	private static final String TF = "tf";
	private static final String QF = "qf";

	private final Random rnd;

	protected final boolean m_chmodEnabled = true;

	private static final String FILE_MOD = "644";

	private final DirectoryUtility m_dir;


	private static Logger s_logger = null;

	/**
	 * the constructor
	 * @param directory the directory utility supplying the queue directory
	 */
	public SendMailQueueFileGenerator(DirectoryUtility directory){

		//m_dir here should be passed in from configured queue file dir.
		m_dir = directory;

		// Seeded from the clock; it only provides the 1 to 99 ms back-off used when a root name is
		// already taken.
		rnd = new Random(System.currentTimeMillis());
	}

	public void createQueueFiles(final MimeMessage message, final InternetAddress[] toAddresses)
						throws MessagingException {
		try {
			AccessController.doPrivileged( new PrivilegedExceptionAction() {
				public Object run() throws MessagingException {
					processRequest(message,toAddresses);
					return null;
				}
			});
		} catch(PrivilegedActionException pae) {
			// processRequest throws only MessagingException as a checked exception, so this cast
			// matches what run can raise.
			MessagingException me = (MessagingException) pae.getException();
			throw me;
		}
	}



	private void processRequest(MimeMessage message, InternetAddress[] toAddresses)
							throws MessagingException{

		File dir = m_dir.getDir();
		// Reserves the root name by creating an empty df file, which WriteDataFile later
		// overwrites with the message.
		String fnroot = getUniqueFnRoot(dir);
		File df = new File(dir,DF+fnroot);
		File tf = new File(dir,TF+fnroot);
		File qf = new File(dir,QF+fnroot);

		// saveChanges must run before the message is serialized so that the written bytes and
		// headers are up to date.
		message.saveChanges();

		Date now = new Date();


		InternetHeaders headers = WriteDataFileAndGetHeaders(message, df, now);


		try {
			// Begin the Control File
			PrintWriter pw = new PrintWriter(new FileWriter(tf), true);
			beginControlFile(pw, now, message, toAddresses);

			// Pick out the std headers
			middleControlFile(pw, s_std_headers, headers);

			endControlFile(pw, headers);
			chmod(tf, FILE_MOD);

			// A failed rename leaves the complete tf file and the df file in place; neither is
			// removed here.
			boolean renamed = tf.renameTo(qf);
			if (!renamed) {
				throw new MessagingException("Could not rename the file QF from TF.");
			}
		}catch (IOException ioe){
			throw new MessagingException("451 could not write qf file", ioe);
		}
	}


	/**
	 * Writes the message to a df file, but also digs out the headers
	 *
	 * @param mmsg
	 * @param df
	 * @param now
	 * @return
	 * @throws MessagingException
	 */
	private InternetHeaders WriteDataFileAndGetHeaders(MimeMessage mmsg, File df, Date now)
	throws MessagingException {

		// The message is serialized once into memory so that one byte stream supplies both the
		// parsed headers and the df contents.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try{
			mmsg.writeTo(baos);
			baos.flush();
			baos.close();
		}catch(IOException ioe){
			throw new MessagingException("451 could not serialize message", ioe);
		}

		byte[] bytes = baos.toByteArray();

		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		// Parsing stops at the blank line after the headers, so the stream is left positioned at
		// the body and the df file gets only the body.
		InternetHeaders headers = new InternetHeaders(bais);


		//Now save the data file
		WriteDataFile(bais, df);


		// Add defaults for headers, if they are NULL, and add to cache
		defaultNullHeaders(mmsg, headers, now);

		return headers;
	}

	/**
	 * Apply some default headers to the message if they have not been set.
	 */
	private void defaultNullHeaders(MimeMessage mmsg, InternetHeaders headers, Date now)
	throws MessagingException {
		// Return-Path defaults to the first Reply-To address; if there is none, the added header
		// holds a null value, and sendHeader skips null values.
		String from = null;

		if ((mmsg.getReplyTo() != null)
				&& (mmsg.getReplyTo().length > 0)) {
			from = ((InternetAddress) mmsg.getReplyTo()[0]).getAddress();
		}

		if (headers.getHeader(RETPATH) == null) {
			headers.addHeader(RETPATH, from);
		}

		if (headers.getHeader(MVERSION) == null) {
			headers.addHeader(MVERSION, DFLT_MVERSION);
		}

		if (headers.getHeader(DATE) == null) {
			// Example: a date such as "Tue, 3 Mar 09 14:05:00 GMT-0800"; the year has two digits
			// and the offset is appended after the literal GMT.
			headers.addHeader(DATE,
					new SimpleDateFormat("EEE, d MMM yy HH:mm:ss 'GMT'Z").
					format(now));
		}
	}

	/**
	 * Begins the write of the control file.
	 * Header format is:
	 * V<Version>\n
	 * T<timeCreated>\n
	 * K<Time to live of msg>\n
	 * N<Number of delivery attempts>\n
	 * S<Sender of message>\n
	 * R<Recipient 1>\n
	 *  .
	 *  .
	 * R<Recipient n>\n
	 */
	private void beginControlFile(PrintWriter pw, Date now, MimeMessage mmsg, InternetAddress[] iAddrs) throws IOException, MessagingException {

		StringBuilder buf = new StringBuilder();

		buf.append("V2").append(EOL)
			.append("T")
			.append(now.getTime()/1000).append(EOL)
			.append("K0").append(EOL)
			.append("N0").append(EOL)
			.append("S")
			.append(((InternetAddress) mmsg.getFrom()[0]).getAddress()).append(EOL);

			for (int i = 0; i < iAddrs.length; i++) {
				// Each recipient gets its own R line; an empty array produces no R lines.
				buf.append("R: ").append(iAddrs[i].getAddress()).append(EOL);
			}

		pw.print(buf.toString());
	}

	/**
	 * Writes each of the standard headers (that are not NULL) out to the control file
	 */
	private void middleControlFile(PrintWriter pw, String[] stdHeaders, InternetHeaders headers) throws IOException {

		// Headers are written in the order of s_std_headers, not the order they appear in the
		// message.
		for (int i = 0; i < stdHeaders.length; i++) {
			sendHeader(stdHeaders[i], headers, pw);
		}
	}

	/**
	 * Writes the given header out to the control file
	 *
	 * @param name
	 * @param headers
	 * @param pw
	 * @throws IOException
	 */
	private void sendHeader(String name, InternetHeaders headers, PrintWriter pw) throws IOException {
		StringBuilder buf = new StringBuilder();

		String[] values = headers.getHeader(name);

		if ((values != null) && (values.length > 0)) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					buf.append(H).append(name).append(HSEP).append(values[i]).append(EOL);
				}
			}
			pw.print(buf.toString());
		}
	}

	/**
	 * Writes the closing sequence of the control file
	 */
	private void endControlFile(PrintWriter pw, InternetHeaders headers) throws IOException {
		StringBuilder buf = new StringBuilder();

		// Writes every header not already written by middleControlFile, keeping the order it has
		// in the message.
		Enumeration enumX = headers.getNonMatchingHeaders(s_std_headers);
		while (enumX.hasMoreElements()) {
				Header h = (Header) enumX.nextElement();
				buf.append(H).append(h.getName()).append(HSEP)
					 .append(h.getValue()).append(EOL);
		}

		// A lone dot ends the control file; closing the writer here is what finishes the tf file
		// before the rename.
		buf.append(".").append(EOL);

		pw.print(buf.toString());
		pw.flush();
		pw.close();
	}

	/**
	 * Writes the data file
	 * @param inStream the input stream containing the email
	 * @param datafile the file to write to
	 */
	private void WriteDataFile(ByteArrayInputStream inStream, File datafile) throws MessagingException{

		try {
			OutputStream out = new FileOutputStream(datafile);
			BufferedInputStream in = new BufferedInputStream(inStream);
			byte[] buf = new byte[8192];

			int i;
			// Copies in 8 KB blocks until read returns -1; a read of 0 bytes writes nothing and
			// the loop continues.
			do {
				i = in.read(buf);
				if (i > -1) {
					out.write(buf, 0, i);
				}
			} while (i > -1);

			out.flush();
			out.close();

			chmod(datafile, FILE_MOD);
		}catch(IOException ioe){
			throw new MessagingException("451 could not write df file", ioe);
		}
	}

	/**
	* Creates the root file name for df, tf & qf files.
	*/
	private String getRootFileName() {
		long time = System.currentTimeMillis();

		// Produce a 5 digit decimal string from the low 16 bits of the current time.
		int pid = (int) (time & 0x0000FFFF);
		// Left-pads with zeros to five digits; 16 bits is at most 65535, so the value always fits,
		// and 42 becomes "00042".
		String rawPidStr = "00000" + pid;
		String pidStr = rawPidStr.substring(rawPidStr.length() - 5);

		// Produce a 7 digit hex string from the current time in milliseconds, dropping the last 4 hex digits.
		String rawDateStr = "000000000000" + Long.toHexString(time);

		int l = rawDateStr.length();
		// Takes hex digits 11 through 5 counted from the right, so the low 16 bits are excluded
		// and are already covered by pidStr; the result is always 7+5=12 characters.
		String dateStr = rawDateStr.substring(l - 11, l - 4);

		return dateStr + pidStr;
	}

	/**
	* Will always return a file name that is unused. It does this by using a while
	* loop until it finds an unused file. The loop only exits on an unused file.
	*
	* If an IOException occurs throw exception indicating could not create file.
	*/
	private String getUniqueFnRoot(File dir) throws MessagingException{
		String fnroot;
		File df;

		int waitCnt = 0;
		try {
			do {
				if (waitCnt > 0) {
					try {
						// Sleeps a random 1 to 99 ms before retrying, so that a new millisecond,
						// and with it a new root name, is reached.
						Thread.sleep(waitCnt);
					} catch (Exception e) {
						throw new MessagingException("Exception while sleeping the thread." , e);
					}
				}
				fnroot = getRootFileName();
				df = new File(dir,DF+fnroot);
				waitCnt = (rnd.nextInt(99) + 1);
			} while (!df.createNewFile());
		} catch (IOException ioe) {
			throw new MessagingException("451 could not create file", ioe);
		}
		return fnroot;
	}

	/**
	 * Runs the UNIX chmod command on non-Windows platforms to set the read/write/execute
	 * permissions on the given file.
	 *
	 * @param file  the <code>File</code> to run the command on.
	 * @param mode  the octal mask of permissions.
	 */
	private static void chmod(File file, String mode) throws IOException {
		// A backslash separator means Windows, where chmod does not exist, so permissions are left
		// as they are.
		if (File.separatorChar == '\\') {
			return;
		}

		Logger l = getLogger();

		long start = 0;
		if (l.isLogEnabled(LogLevel.FINE)) {
		  start = System.currentTimeMillis();
		}
		try {
		  Process p = Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getAbsolutePath()});
		  p.waitFor();
		}
		catch (Exception e) {
		  // A chmod failure is only logged, so the file is still queued with its default
		  // permissions.
		  l.log(LogLevel.WARN, e);
		}
		if (l.isLogEnabled(LogLevel.FINE)) {
		  long end = System.currentTimeMillis();
		  getLogger().fine(">>> chmod " + mode + " " + file.getPath() + " executed in " + (end - start) + " milliseconds.");
		}
	}

	private static Logger getLogger(){
		if(s_logger == null)
			s_logger = Logger.getInstance(SendMailQueueFileGenerator.class);
		return s_logger;
	}
}
