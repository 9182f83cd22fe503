/*
 * Scans a jar file for class entries under a package and lists the resources a class loader finds
 * under "src", logging through Console at each step. Both methods catch and print their own
 * exceptions, so callers never see a failure.
 */
package com.Garraria;

import com.motorola.Console;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class ClassFinder {
	public static void getClasseNamesInPackage(String jarPath,String packageName) {
	  ArrayList<String> classes = new ArrayList<>(); 

	  // Jar entry names use slashes, so "com.Tms" becomes the prefix "com/Tms". The first argument
	  // is a regex, which is why the dot is escaped.
	  String packageNameURL = packageName.replaceAll("\\." /*our separator*/, "/" /*url separator*/); 

	  try
	  {
		JarInputStream jarFile = new JarInputStream(new FileInputStream (jarPath));
		JarEntry jarEntry;
		Console.WriteLine("getClasseNamesInPackage .... ");
		while(true) 
		{
		  jarEntry=jarFile.getNextJarEntry();
		  Console.WriteLine("getClasseNamesInPackage .... next jar  "+jarEntry);
		  if(jarEntry==null){
			 break;
		  }
		  if((jarEntry.getName().startsWith(packageNameURL)) && (jarEntry.getName().endsWith(".class"))) 
		  {
			 Console.WriteLine("getClasseNamesInPackage -> " + jarEntry.getName());
			 // Only slashes become dots and the suffix stays, so "com/Tms/TMSPayload.class" yields
			 // "com.Tms.TMSPayload.class".
			 classes.add(jarEntry.getName().replaceAll("/", "\\."));
		  }
		}
	  }
	 catch (Exception ex)
	 {
		 ex.printStackTrace();
	}
	}
	
	public static void test(ClassLoader cl)
	{
		try {
			Enumeration<URL> resources = cl.getResources("src");
			Console.WriteLine("test ... "+resources.hasMoreElements());
			while(resources.hasMoreElements())
			{
				URL url = resources.nextElement(); 
				Console.WriteLine("test ... "+url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
