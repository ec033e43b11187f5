/*
 * Reads delimited text rows from every file listed directly under a directory in a Hadoop file
 * system, one file after another, and turns each line into a tuple of the output relation. init()
 * opens the first usable file. next() reads lines and moves to the next file whenever one runs
 * out, and close() releases the current reader.
 */
package unity.operators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

public class HadoopScan extends Operator {
	private static final long serialVersionUID = 1L;
	private String path;	
	private FileSystem fileSystem;
	private FileStatus[] files;
	private BufferedReader br;
	/**
	 * Index of the next entry in files to try; it only moves forward.
	 */
	private int fileLoc;
	/**
	 * Set when no file remains to read; readRow stops at that point.
	 */
	private boolean dataComplete;
	
	public HadoopScan(String path, Relation outputRelation) {
		this.path = path;
		setOutputRelation(outputRelation);
	}
	
	@Override
	public void init() throws SQLException {
		fileLoc = 0;
		dataComplete = false;
		
		try {
			// init() has to run before next(), because it creates the file list and opens the
			// first reader.
			fileSystem = FileSystem.get(new Configuration());
			files = fileSystem.listStatus(new Path(path));
			getNextFile();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public boolean next(Tuple result) throws SQLException {
		try {
			return readRow(result);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			// The file system is shared (cached) by the whole JVM, so only the open file is closed.
			if (br != null)
				br.close();
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}
	
	@Override
	public String toString() {
		return "HDFS SCAN: (Path=" + path + ")";
	}
	
	@Override
	public String getName() {
		return "HDFS SCAN";
	}
	
	@Override
	public String getDescription() {
		return "";
	}
	
	/**
	 * Closes the current reader before moving on, so at most one file is open at a time.
	 */
	private void getNextFile() throws IOException {
		if (br != null)
			br.close();
		br = null;
		
		while (files != null && fileLoc < files.length) {
			FileStatus file = files[fileLoc++];
			
			// Subdirectories and any path containing "_SUCCESS" are skipped rather than read as
			// data.
			if (file.isDir() || file.getPath().toString().contains("_SUCCESS")) {
				continue;
			}
			
			FSDataInputStream is = fileSystem.open(file.getPath());
			br = new BufferedReader(new InputStreamReader(is));
			
			break;
		}
		
		// No file left means the scan ends, including when the listing is empty.
		if (br == null) {
			dataComplete = true;
		}
	}
	
	private boolean readRow(Tuple t) throws Exception {		
		while (!dataComplete) {
			String s = br.readLine();
			System.out.println(s);
			
			if (s == null) {
				getNextFile();
				dataComplete = (br == null);
				continue;
			}
			
			// '|' and tab both act as separators; an empty or missing field is null.
			String[] vals = s.split("[|\t]", -1);
			Object[] data = new Object[outputRelation.getNumAttributes()];
			
			for (int i = 0; i < outputRelation.getNumAttributes(); i++) {
				if (i < vals.length && !vals[i].isEmpty())
					data[i] = Convert.convertStringToObject(vals[i], outputRelation.getAttributeType(i), "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			}
			
			t.setValues(data);
			return true;
		}
		return false;
	}
}
