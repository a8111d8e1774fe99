/*
 * Holds one resource's bytes in memory with its content type, an optional prefix to send before
 * them, and an ETag of the form "modifytime/length" in hex. When the cache is built from a file,
 * updateETag compares the file's current timestamp and length with the recorded ones and rereads
 * the whole file when either differs. After a successful reload it refreshes the recorded state
 * and the ETag.
 */
package umsp.reader.web.plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BytesCache {
	private File resfile = null;
	private byte[] _preBytes = null, _bytes = null;
	private long _modifyTime = 0;
	private String _etag = null, _contentType = null;
	private long _fileLength = 0;	
	
	public BytesCache(){
	}//end constructor
	/**
	 * Needs non-null file and bytes. The file's length and timestamp are recorded for later change
	 * checks, e.g. timestamp 255 with 16 bytes gives ETag "ff/10".
	 */
	public BytesCache(File resfile, byte[] bytes, String contentType) {
		this.resfile = resfile;
		_bytes = bytes;
		_contentType = contentType;

		_fileLength = resfile.length();
		_modifyTime = resfile.lastModified();
		_etag = String.format("%x/%x", _modifyTime, _bytes.length);
	}// end constructor

	/**
	 * No backing file is kept, so updateETag always returns false for such a cache.
	 */
	public BytesCache(byte[] bytes, long modifyTime, long contentLength,
			String contentType) {
		_bytes = bytes;
		_contentType = contentType;
		_modifyTime = modifyTime;
		_etag = String.format("%x/%x", _modifyTime, _bytes.length);
	}// end constructor
	
	public void setPreBytes(byte[] bytes) {
		_preBytes = bytes;
	}//end method 
	
	public byte[] getPreBytes() {
		return _preBytes;
	}//end method 
	
	public String getETag() {
		return _etag;
	}// end getEtag()

	/**
	 * Synchronized on the instance, so a read waits while another thread holds the cache's lock.
	 */
	public synchronized byte[] getBytes() {
		return _bytes;
	}// end getBytes()

	public String getContentType() {
		return _contentType;
	}// end method

	public boolean isEmpty() {
		return _bytes == null;
	}// end method


	/**
	 * Returns true only when a change was seen and the reread succeeded; after a failed read, the
	 * old bytes, ETag and recorded state stay, so the next call tries again.
	 */
	public boolean updateETag() {
		if (resfile == null) {
			return false;
		}
		boolean update = false;
		if (_modifyTime != resfile.lastModified()
				|| _fileLength != resfile.length()) {
			update = updateResource();
		}
		if (update) {
			// remember the state of the file just reloaded
			_modifyTime = resfile.lastModified();
			_fileLength = resfile.length();
			_etag = String.format("%x/%x", _modifyTime, _bytes.length);
			return true;
		}
		return false;
	}//end method

	/**
	 * Reads in 4096-byte chunks and swaps in the new bytes only after the whole file is read.
	 */
	private boolean updateResource() {
		InputStream fis = null;
		try {
			fis = new FileInputStream(resfile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[4096];
			int len = 0;			
			while((len = fis.read(bytes)) > 0  ){
				baos.write(bytes, 0, len);
			}//end while
			fis.close();
			fis = null;
			_bytes = baos.toByteArray();
			return true;
		} catch (Exception e) {
		}//end catch 
		finally{
			if(fis != null){
				try{fis.close();}catch(Exception e){}
				fis = null;
			}//end if 
		}//end finally 		
		
		return false;
	}//end method 

	public String getContentLength() {
		return String.valueOf(_bytes.length);
	}//end method 
	
	public boolean hasPreBytes() {
		return _preBytes != null;
	}//end method 
	
	/**
	 * Leaves the ETag and recorded file state unchanged.
	 */
	public void updateBytes(byte[] bytes){
		_bytes = bytes;
	}//end method 


}// end class
