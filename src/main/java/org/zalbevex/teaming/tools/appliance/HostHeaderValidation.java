/*
 * Toggles host header validation in a Tomcat properties file through an interactive console menu.
 * main reads one menu choice and dispatches to enableSetting or disableSetting. Those two stream
 * the config file line by line into a fresh temp file, rewrite the host.header.validate and
 * trusted.domains keys, and rename the temp file over the original. printCurrentSettingIfExist and
 * showCurrentSettingIfExist only read the file and report matching lines. All methods find keys by
 * removing every whitespace character from a line before a prefix or substring test, so spacing
 * around keys and the comment sign does not matter.
 */
package org.zalbevex.teaming.tools.appliance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Scanner;
import java.util.UUID;

import org.apache.commons.validator.routines.DomainValidator;

public class HostHeaderValidation 
{
	/**
	 * The config file path is DIRNAME followed by FILENAME; temp copies go under TEMPDIRNAME,
	 * named FILENAME plus a random suffix.
	 */
	private static final String DIRNAME = "/opt/novell/filr/apache-tomcat/webapps/ssf/WEB-INF/classes/config/";
	private static final String TEMPDIRNAME = "/opt/novell/filr/apache-tomcat/temp/";
	private static final String FILENAME = "ssf-ext.properties";
	/**
	 * Property keys the rewrites look for; matching is a prefix test, so a key is compared without
	 * its equals sign or value.
	 */
	private static final String hostHeaderControl = "host.header.validate";
	private static final String trustedDomainsControl = "trusted.domains";
	
	/**
	 * Returns true only when the whole copy was written and the rename over inputFile succeeded;
	 * the domain list is written exactly as given, so the caller validates it first.
	 */
	public static boolean enableSetting(File inputFile, String newListOfDomains) throws IOException
	{
		BufferedReader reader = null;
		// Both enable and disable write a new temp file under an unpredictable name, next to the
		// Tomcat install. It is created only where nothing stands at that name, so no link is followed.
		File tempFile = new File(TEMPDIRNAME + FILENAME + "." + UUID.randomUUID());
		try 
		{
			reader = new BufferedReader(new FileReader(inputFile));
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		}

		BufferedWriter writer = null;
		boolean failed = false;
		try 
		{
			writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(tempFile.toPath(), StandardOpenOption.CREATE_NEW)));
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}

		try 
		{
			String currentLine;
			boolean hostHeaderControlPresent = false;
			boolean trustedDomainControlPresent = false;
			// Each line is copied unchanged unless, once all whitespace is removed, it starts with
			// one of the two keys, commented or not. For example '  # host.header.validate =
			// false' becomes '#host.header.validate=false', matches the commented test, and is
			// replaced by an uncommented host.header.validate=true.
			while((currentLine = reader.readLine()) != null)
			{
			    if(currentLine.replaceAll("\\s", "").startsWith(hostHeaderControl))
			    {
			    	hostHeaderControlPresent = true;
			    	writer.write(hostHeaderControl + "=true" + System.lineSeparator());
			    	continue;
			    }
			    
			    if(currentLine.replaceAll("\\s", "").startsWith("#" + hostHeaderControl))
			    {
			    	hostHeaderControlPresent = true;
			    	writer.write(hostHeaderControl + "=true" + System.lineSeparator());
			    	continue;
			    }
			    
			    // Every trusted.domains line, commented or not, is replaced, so a file holding
			    // several ends up with the same new list on each of them.
			    if(currentLine.replaceAll("\\s", "").startsWith(trustedDomainsControl))
			    {
			    	trustedDomainControlPresent = true;
			    	writer.write(trustedDomainsControl + "=" + newListOfDomains + System.lineSeparator());
			    	continue;
			    }
			    
			    if(currentLine.replaceAll("\\s", "").startsWith("#" + trustedDomainsControl))
			    {
			    	trustedDomainControlPresent = true;
			    	writer.write(trustedDomainsControl + "=" + newListOfDomains + System.lineSeparator());
			    	continue;
			    }
			    
			    writer.write(currentLine + System.lineSeparator());
			}
			
			// A key never seen in the file is appended at the end after a blank line, so the
			// result holds both keys enabled.
			if(! hostHeaderControlPresent)
			{
				writer.write(System.lineSeparator() + hostHeaderControl + "=true" + System.lineSeparator());
			}
			
			if(! trustedDomainControlPresent)
			{
				writer.write(System.lineSeparator() + trustedDomainsControl + "=" + newListOfDomains + System.lineSeparator());
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			failed = true;
		}
		
		// The writer is closed first so its buffered output reaches the temp file before the
		// rename below.
		try 
		{
		    writer.close();
		    reader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			failed = true;
		}

		// Only a temp file written in full replaces the config file; one that failed is deleted.
		boolean successful = ! failed && tempFile.renameTo(inputFile);
		if(failed)
		{
			tempFile.delete();
		}

		// The ownership command runs whether or not the rename happened.
		Runtime.getRuntime().exec("chown wwwrun:www "+inputFile);
		
		return successful;
	}
	
	/**
	 * Counterpart of enableSetting that only rewrites host.header.validate lines to false.
	 * trusted.domains lines are left untouched, and a file without the key gets nothing appended.
	 */
	public static boolean disableSetting(File inputFile) throws IOException
	{
		BufferedReader reader = null;
		File tempFile = new File(TEMPDIRNAME + FILENAME + "." + UUID.randomUUID());
		try 
		{
			reader = new BufferedReader(new FileReader(inputFile));
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		}

		BufferedWriter writer = null;
		boolean failed = false;
		try 
		{
			writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(tempFile.toPath(), StandardOpenOption.CREATE_NEW)));
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}

		try 
		{
			String currentLine;
			while((currentLine = reader.readLine()) != null)
			{
			    // Only uncommented key lines match here: '#host.header.validate=true' starts with
			    // '#' after stripping, so it is copied as is.
			    if(currentLine.replaceAll("\\s", "").startsWith(hostHeaderControl))
			    {
			    	writer.write(hostHeaderControl + "=false" + System.lineSeparator());
			    	continue;
			    }
			    
			    writer.write(currentLine + System.lineSeparator());
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			failed = true;
		}
		
		try 
		{
		    writer.close();
		    reader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			failed = true;
		}

		boolean successful = ! failed && tempFile.renameTo(inputFile);
		if(failed)
		{
			tempFile.delete();
		}

		Runtime.getRuntime().exec("chown wwwrun:www "+inputFile);
		
		return successful;
	}
	
	/**
	 * Prints the current trusted domain list before a change, preferring an uncommented line over
	 * a commented one; nothing is printed if neither has a value.
	 */
	public static void printCurrentSettingIfExist(File inputFile)
	{
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(new FileReader(inputFile));
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		}
		
		try 
		{
			String currentLine;
			boolean linePresent = false;
			boolean linePresentButCommented = false;
			String trustedDomains = null;
			String trustedDomainsCommented = null;
			while((currentLine = reader.readLine()) != null)
			{
			    if(currentLine.replaceAll("\\s", "").startsWith(trustedDomainsControl))
			    {
			    	linePresent = true;
			    	// The line must split on '=' into exactly two parts.
			    	// 'trusted.domains=a.com,b.com' yields 'a.com,b.com', while 'trusted.domains='
			    	// yields one part because split drops trailing empty strings, so the value
			    	// stays null. A later matching line overwrites an earlier one.
			    	if(currentLine.split("=").length == 2)
			    	{
			    		trustedDomains = currentLine.split("=")[1];
			    	}
			    }
			    
			    if(currentLine.replaceAll("\\s", "").startsWith("#" + trustedDomainsControl))
			    {
			    	linePresentButCommented = true;
			    	if(currentLine.split("=").length == 2)
			    	{
			    		trustedDomainsCommented = currentLine.split("=")[1];
			    	}
			    }
			}
			
			if(linePresent && trustedDomains != null)
			{
				System.out.println("Present List of trusted domains : " + trustedDomains.trim());
			}
			else if(linePresentButCommented && trustedDomainsCommented != null)
			{
				System.out.println("Present List of trusted domains (COMMENTED) : " + trustedDomainsCommented.trim());
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
		    reader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Echoes every line mentioning either key, commented ones included, to standard error. The
	 * contains test already covers the startsWith test, and a line naming both keys is printed
	 * once.
	 */
	public static void showCurrentSettingIfExist(File inputFile)
	{
		BufferedReader reader = null;
		try 
		{
			reader = new BufferedReader(new FileReader(inputFile));
		} 
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		}
		
		try 
		{
			String currentLine;
			boolean linePresent = false;
			while((currentLine = reader.readLine()) != null)
			{
			    if(currentLine.replaceAll("\\s", "").startsWith(trustedDomainsControl) || currentLine.replaceAll("\\s", "").contains(trustedDomainsControl))
			    {
			    	linePresent = true;
			    	System.err.println(currentLine);
			    }
			    else if(currentLine.replaceAll("\\s", "").startsWith(hostHeaderControl) || currentLine.replaceAll("\\s", "").contains(hostHeaderControl))
			    {
			    	linePresent = true;
			    	System.err.println(currentLine);
			    }
			}
			
			if(! linePresent)
			{
				System.out.println("The relevant configuration is not present in the configuration file");
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		try 
		{
		    reader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args)
	{
		System.out.println("Please select the appropriate action: ");
		System.out.println("  1 : Enable  Host Header Validation ");
		System.out.println("  2 : Disable Host Header Validation ");
		System.out.println("  3 : Display the current setting ");
		System.out.println("  4 : Quit ");
		
		Scanner in = new Scanner(System.in);
		// The loop repeats only for an unrecognized option; each of the four known options ends it
		// with break, after which the program exits.
		while(true)
		{
			System.out.print("\nEnter your option : ");
			String option = in.next();
			
			File inputFile = new File(DIRNAME + FILENAME);

			if(option.equals("1"))
			{
				BufferedReader reader = null;
				String input = null;
				String[] names = null;
				boolean isDomainValid = false;
				boolean success = false;

				printCurrentSettingIfExist(inputFile);
				
				reader = new BufferedReader(new InputStreamReader(System.in));
				try 
				{
					while(true)
					{
						isDomainValid = false;
						// getInstance(false) rejects local names, so each name must carry a
						// recognized top-level domain.
						DomainValidator dValidator = DomainValidator.getInstance(false);
						System.out.println("Enter the complete list of trusted domains separated by comma without space");
						input = reader.readLine();
						// Every comma-separated name must pass. 'a.com,b.org' is accepted, while
						// 'a.com, b.org' fails on ' b.org' because of the space. An empty line
						// splits to one empty name, which fails and prompts again.
						names = input.split(",");
						for (String name : names)
						{
							if (dValidator.isValid(name)) 
							{
								isDomainValid = true;
							} 
							else 
							{
								isDomainValid = false;
								break;
							}
						}
						
						if(! isDomainValid)
						{
							System.out.println("Please enter a valid list of domain names. Enter again.");
							continue;
						}
						
						// Once the list is valid, one write attempt is made and the inner loop
						// ends whatever the outcome; an IOException from enableSetting is printed,
						// not retried.
						success = false;
						try 
						{
							success = enableSetting(inputFile, input);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
						
						if(success)
						{
							System.out.println("Successfully enabled the host.header.validate setting");
						}
						else
						{
							System.out.println("Some error occured in while enabling the host.header.validate setting");
						}
						
						break;
					}
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				break;
			}
			else if(option.equals("2"))
			{
				// Disabling shows the current domain list first, though disableSetting leaves that
				// list in place.
				printCurrentSettingIfExist(inputFile);
				boolean success = false;
				try 
				{
					success = disableSetting(inputFile);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				if(success)
				{
					System.out.println("Successfully disabled the host.header.validate setting");
				}
				else
				{
					System.out.println("Some error occured in while disabling the host.header.validate setting");
				}

				break;
			}
			else if(option.equals("3"))
			{
				showCurrentSettingIfExist(inputFile);
				break;
			}
			else if(option.equals("4"))
			{
				break;
			}
			else
			{
				System.out.println("Unrecognized option entered. Try again.");
			}
		}
		
		// System.exit ends the JVM after the chosen action.
		in.close();
		
		System.exit(0);
	}
}
