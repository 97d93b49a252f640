package com.talnoro.tools.datamodel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Collection of find and replacements of data model paths within workspace files
 *
 */
public class FindAndReplace {

	/**
	 * Temporary and backup files sit beside the original, e.g. "/p/m.xml" gives "/p/m.xml.$tmp$"
	 * and "/p/m.xml.bak".
	 */
	private static final String TEMP_FILE_EXTENSION = "$tmp$";
	private static final String BACKUP_FILE_EXTENSION = "bak";
	private static final boolean DEBUGGING = true;

	private FindAndReplace() {
	}

	/**
	 * Performing multiple find and replaces within a text file.
	 *
	 * @param file file to replace text within
	 * @param pattern pattern to find matches for in file
	 * @param replacementMappings xpaths or paths to match in file as keys
	 * 			and xpath or path to replace with as values.
	 *
	 * @return if any substitutions have been made
	 */
	public static boolean mappingsWithin(final IFile file, final Pattern pattern, final Map<String, String> replacementMappings) {

		// The replacement thread sets this flag and the calling thread reads it. The calling
		// thread reads it only after create has reached end of stream, which comes after the
		// thread's last write.
		final AtomicBoolean madeASubstitution = new AtomicBoolean(false);

		//point filename to a temporary file
		IPath tempFilePath = file.getFullPath().addFileExtension(TEMP_FILE_EXTENSION);

		IFile tempFile = ResourcesPlugin.getWorkspace().getRoot().getFile(tempFilePath);

		PipedInputStream in = new PipedInputStream();

		try {
			// A piped stream must be written and read on different threads, which is why the
			// rewriting runs on its own thread while create reads here.
			PipedOutputStream out = new PipedOutputStream(in);
			// This uses the file's charset, the same one the reader uses.
			final String charset = file.getCharset();
			final Writer writer = new OutputStreamWriter(out, charset);

			// the rewritten content is piped into the temporary file while it is being created
			Thread replacementThread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream fileIn = null;
					try {
						fileIn = file.getContents();
						BufferedReader br = new BufferedReader(new InputStreamReader(fileIn, charset));
						String line = null;
						Matcher matcher = null;

						// readLine strips line terminators and a newline is written after every
						// line, so CRLF lines come out as LF and the last line always ends with a
						// newline.
						while ((line = br.readLine()) != null) {

							if(matcher == null){
								matcher = pattern.matcher(line);
							}
							else{
								matcher.reset(line);
							}

							// Only the first match on a line is examined.
							if(matcher.find()){
								if(DEBUGGING){
									System.out.println("Found DATAMODEL entry in: " + line);
								}
								int groupCount = matcher.groupCount();

								// The pattern must have exactly three groups: 1 is the text to
								// replace, 2 is the prefix kept before the path, and 3 is the
								// path. Lines matched by any other pattern are copied unchanged.
								if(groupCount == 3){
									String dataModelEntry = matcher.group(1);
									String preDataModelPathPart = matcher.group(2);
									String dataModelPath = matcher.group(3);

									// The first key that is a plain string prefix of the path
									// wins, so with overlapping keys the map's iteration order
									// decides. The prefix is not matched on segments, so key "a/b"
									// also matches "a/bc".
									for(Map.Entry<String, String> entry : replacementMappings.entrySet()){

										if(dataModelPath.startsWith(entry.getKey())){
											// For example, prefix "P/", path "a/b/c", key "a/b"
											// and value "x" give "P/x/c".
											String newDataModelEntry = preDataModelPathPart + entry.getValue() + dataModelPath.substring(entry.getKey().length());

											// This replaces every occurrence of the group 1 text
											// in the line, not only the matched one.
											line = line.replace(dataModelEntry, newDataModelEntry);

											if(DEBUGGING){
												System.out.println("Replaced with: " + line);
											}

											if(!madeASubstitution.get()){
												madeASubstitution.set(true);
											}
											break;
										}
									}
								}
							}

							writer.write(line + "\n");
						}

					} catch (CoreException e) {
						madeASubstitution.set(false);
						e.printStackTrace();
					} catch (IOException e) {
						madeASubstitution.set(false);
						e.printStackTrace();
					} finally {
						try {
							if (fileIn != null)
								fileIn.close();
							// Closing the writer ends the stream. Without it, create would block
							// for ever, including after an error above.
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});

			replacementThread.setName("FindAndReplace");
			replacementThread.start();

			try {
	    		// This blocks, consuming the pipe, until the thread closes the writer.
	    		tempFile.create(in, true, null);

				if(madeASubstitution.get()){

					// keep a backup of the original until the temporary file has replaced it
					IPath destination = file.getFullPath();
					IPath backupDestination = file.getFullPath().addFileExtension(BACKUP_FILE_EXTENSION);
					// The steps run in this order so that a backup exists while the original is
					// deleted and the temporary file is moved in. If a step throws, the later
					// steps are skipped and the backup stays.
					file.copy(backupDestination, true, null);
					file.delete(true, null);
					tempFile.move(destination, true, null );
					IFile backupFile = ResourcesPlugin.getWorkspace().getRoot().getFile(backupDestination);
					backupFile.delete(true, null );
				}
				else{
					// When nothing was substituted, the original is left untouched.
					tempFile.delete(true, null );
				}
			} catch (CoreException e) {
				madeASubstitution.set(false);
				e.printStackTrace();
			}

		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}

		// This is also false when reading the file or replacing it failed.
		return madeASubstitution.get();

	}



	/**
	 * Find data model paths in the file that start with one of the deleted paths and
	 * substitute them with the same path placed below a "_DELETED" root.
	 *
	 * @param file file to replace text within
	 * @param pattern pattern to find matches for in file
	 * @param deletedPaths data model paths that have been deleted
	 *
	 * @return if any substitutions have been made
	 */
	public static boolean pathsNowDeletedWithin(final IFile file, final Pattern pattern, final Set<String> deletedPaths) {

		final AtomicBoolean madeASubstitution = new AtomicBoolean(false);

		//point filename to a temporary file
		IPath tempFilePath = file.getFullPath().addFileExtension(TEMP_FILE_EXTENSION);

		IFile tempFile = ResourcesPlugin.getWorkspace().getRoot().getFile(tempFilePath);

		PipedInputStream in = new PipedInputStream();

		try {
			PipedOutputStream out = new PipedOutputStream(in);
			final String charset = file.getCharset();
			final Writer writer = new OutputStreamWriter(out, charset);

			// the rewritten content is piped into the temporary file while it is being created
			Thread replacementThread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream fileIn = null;
					try {
						fileIn = file.getContents();
						BufferedReader br = new BufferedReader(new InputStreamReader(fileIn, charset));
						String line = null;
						Matcher matcher = null;

						while ((line = br.readLine()) != null) {

							if(matcher == null){
								matcher = pattern.matcher(line);
							}
							else{
								matcher.reset(line);
							}

							if(matcher.find()){
								if(DEBUGGING){
									System.out.println("Found DATAMODEL entry in: " + line);
								}
								int groupCount = matcher.groupCount();

								if(groupCount == 3){
									String dataModelEntry = matcher.group(1);
									String preDataModelPathPart = matcher.group(2);
									String dataModelPath = matcher.group(3);

									// When several deleted roots are prefixes of the path, the
									// set's iteration order decides which one is used.
									for(String deletedDataModelPathRoot : deletedPaths){

										if(dataModelPath.startsWith(deletedDataModelPathRoot)){

											// Group 2 must contain "/", otherwise substring
											// throws. The last "/" and everything after it are
											// dropped. For example, prefix "root/model/", path
											// "a/b/c" and root "a/b" give
											// "root/model_DELETED/a/b/c".
											String newDataModelEntry = preDataModelPathPart.substring(0,  preDataModelPathPart.lastIndexOf("/")) + "_DELETED/" +
																		deletedDataModelPathRoot + dataModelPath.substring(deletedDataModelPathRoot.length());

											line = line.replace(dataModelEntry, newDataModelEntry);

											if(DEBUGGING){
												System.out.println("Replaced with: " + line);
											}

											if(!madeASubstitution.get()){
												madeASubstitution.set(true);
											}
											break;
										}
									}
								}
							}

							writer.write(line + "\n");
						}

					} catch (CoreException e) {
						madeASubstitution.set(false);
						e.printStackTrace();
					} catch (IOException e) {
						madeASubstitution.set(false);
						e.printStackTrace();
					} finally {
						try {
							if (fileIn != null)
								fileIn.close();
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});

			replacementThread.setName("FindAndReplace");
			replacementThread.start();

			try {
	    		tempFile.create(in, true, null);

				if(madeASubstitution.get()){

					// keep a backup of the original until the temporary file has replaced it
					IPath destination = file.getFullPath();
					IPath backupDestination = file.getFullPath().addFileExtension(BACKUP_FILE_EXTENSION);
					file.copy(backupDestination, true, null);
					file.delete(true, null);
					tempFile.move(destination, true, null );
					IFile backupFile = ResourcesPlugin.getWorkspace().getRoot().getFile(backupDestination);
					backupFile.delete(true, null );
				}
				else{
					tempFile.delete(true, null );
				}
			} catch (CoreException e) {
				madeASubstitution.set(false);
				e.printStackTrace();
			}

		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}

		return madeASubstitution.get();

	}

}
