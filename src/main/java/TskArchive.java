import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Class for read packs .tsk (signature TPAK): the header holds the offset
 * of the table of contents and the package name; the table holds the
 * offsets of the name and content of each entry.
 */
public final class TskArchive{
	/**
	 * Name of the package
	 */
	private String packName= null;
	/**
	 * Path where the package is available
	 */
	private String filePath= null;
	/**
	 * Indexed table for each record registered in
	 * the package.
	 */
	private Hashtable entries= null;
	
	/**
	 * Gets the name of the package
	 * @return the name of the pack
	 */
	public final String getPackName(){
		// Null when the constructor found no resource at the path.
		return packName;
	}
	/**
	 * Reads an entry of the pack into memory. The requested entry must be
	 * registered in the table of entries of the package.
	 *
	 * @param filename Path of record in package
	 * @return Byte Array with file content
	 * @exception IOException If the specified file can not be processed
	 */
	public final byte[] readEntry(String filename)
		throws IOException{
		// Verify name
		if(filename == null){
			// A null name fails without a message, the same as a name that is not in the table.
			throw new IOException();
		}
		// Search by name
		int[] info= (int[])entries.get(filename.toLowerCase());
		// Keys are stored lowercased, so the lookup ignores case.
		if(info == null){
			// Invalid name
			throw new IOException();
		}
		else{
			// Openning input stream
			InputStream in= SkinLoader.openResource(filePath);
			byte[] data;
			try{
				DataInputStream din= new DataInputStream(in);
				// Sniff to offset: a skip may go fewer bytes than asked, and
				// where it goes none a byte is read, which fails at the end
				for(int left= info[0], n; left > 0; left -= n){
					// skipBytes may skip fewer bytes than asked; a zero skip reads one byte, so a
					// pack shorter than the offset throws.
					if((n= din.skipBytes(left)) <= 0){
						din.readByte();
						n= 1;
					}
				}
				// Generate Byte Array with content
				data= new byte[info[1]];
				// Read data, all of it
				din.readFully(data);
			}
			catch(Exception ex){
				// Any failure, including a short pack, is reported as a plain IOException.
				throw new IOException();
			}
			finally{
				// Closed whether or not the read succeeded.
				in.close();
			}
			// Returns byte array
			return data;
		}
	}
	
	/**
	 * Creates a new instance of TskArchive
	 * @param path Path from pack in the namespace
	 * @exception IOException If the header of the package is invalid
	 */
	public TskArchive(String path)
		throws IOException	 {
		// Read resource
		InputStream in;
		// Try to read file
		if((in= SkinLoader.openResource(path)) != null){
			// When the resource cannot be opened, no exception is thrown and entries stays null.
			filePath= path;
			try{
				// Analyze header from pack
				parseHeader(in);
			}
			finally{
				// Close stream
				in.close();
			}
		}
	}

	/**
	 * Reads the header of the package
	 * @param in Input stream reference
	 * @throws java.io.IOException If the header of the package is invalid
	 */
	private void parseHeader(InputStream in) throws IOException{
		// Allocate header buffer and read it full
		byte[] cache= readOn(in, new byte[0], 16784);
		// Search signature.
		if(cache[0] == 0x54 && cache[1] == 0x50 &&
			cache[2] == 0x41 && cache[3] == 0x4B){
			
			// Read offset for table of content 
			int offset= readInt(cache, 8 +8);
			// Read and build name of the package
			packName= EncodingReader.decodeUtf8(cache,
				8 +16, readInt(cache, 8 +12));
			
			// Load table of content: first its size, then two offsets
			// per entry stored consecutively.
			 offset += 20;
			// the table, and the names after it, may lie beyond the buffer
			cache= readOn(in, cache, offset +4);
			// The table offset stored at byte 16 counts from byte 20; the table starts with its
			// length in bytes.
			int tableSize= readInt(cache, offset);
			// One int per four bytes of table, read as pairs of name offset and data offset.
			int[] offs= new int[tableSize >>2];
			// Read table from offset
			offset +=4;
			cache= readOn(in, cache, offset + tableSize);
			for(int i= 0; i < offs.length; i++){
				offs[i]= readInt(cache, offset);
				offset += 4;
			}
			// Now read entries from offsets
			if(offs.length > 1){
				// Name records are taken to follow the table in order; only the differences
				// between name offsets are used.
				cache= readOn(in, cache, offset + offs[offs.length -2]- offs[0]);
			}
			entries= new Hashtable();
			// The last pair only bounds the one before it, so n entries need n+1 pairs. For
			// {100,500,120,700,140,900} this gives two entries of 200 bytes each, at 500 and at
			// 700.
			for(int i= 0; i < offs.length -2; i+=2){
				// info[0]: start offset, info[1]: record size
				int[] info= new int[2];
				int sizeEntry= offs[i +2]- offs[i];
				// File detail
				info[0]= offs[i +1];
				info[1]= offs[i +3]- offs[i +1];
				// Name
				int size;
				// Read name's size
				size= readInt(cache, offset);
				// Do not allow names larger than 256 chars
				if(size <= 256){
					String name= EncodingReader.decodeUtf8(cache,
							offset +4, size);
					// Change offset to the next position
					offset += sizeEntry;
					// Put to table
					if(name != null){
						// A later entry whose name matches except for case replaces the earlier
						// one.
						entries.put(name.toLowerCase(), info);
					}
				}
			}
		}
		else{
			
			throw new IOException("NOT TSK FORMATION");
		}
	}

	/**
	 * Gives the first len bytes of the pack: the buffer when it holds them,
	 * else a larger one, read on from where the buffer ends
	 * @param in Input stream reference, at the end of the buffer
	 * @param buff Buffer with the first bytes of the pack
	 * @param len Number of bytes needed
	 * @return the buffer or a new one of len bytes
	 * @throws java.io.IOException If the pack can not be read
	 */
	private static byte[] readOn(InputStream in, byte[] buff, int len)
		throws IOException{
		// The stream is positioned at buff.length, since only this method reads from it during
		// parsing.
		if(len <= buff.length){
			return buff;
		}
		byte[] more= new byte[len];
		System.arraycopy(buff, 0, more, 0, buff.length);
		// A read may give fewer bytes than asked for; the rest of a short
		// pack stays zero
		for(int pos= buff.length, read;
			pos < len && (read= in.read(more, pos, len - pos)) > 0; pos += read);
		return more;
	}

	/**
	 * Read a little-endian integer from the buffer
	 * @param buff Buffer
	 * @param off Offset
	 * @return the integer read from the buffer
	 */
	private static int readInt(byte[] buff, int off){
		// Little-endian: the bytes 0x10,0x00,0x00,0x00 give 16.
		return   (buff[off ] & 0xFF)       |
				((buff[off +1] & 0xFF) <<8)	   |
				((buff[off +2] & 0xFF) <<16)    |
				((buff[off +3] & 0xFF) <<24);
	}

	/**
	 *Extracts the entire pack to the specified path
	 *@param outPath Ruta de salida del pack
	 *@return 1 if everything was OK, -3 if there was an I/O error, the pack
	 * ended early or a name would leave the output path
	 */
	public final int extractTo(String outPath){
		// Prepare output dir
		String path= new StringBuffer(String.valueOf(outPath))
					.append(packName).toString();
		// The first failing entry ends extraction with -3, and files written before it are kept.
		int err= 1;
		// Read all entries
		String name= null;
		FileConnection fc= null;
		InputStream in;
		OutputStream out;
		for(Enumeration names= entries.keys(); names.hasMoreElements();){
			// Open stream
			in= null;
			out= null;
			// Process entry
			name= (String)names.nextElement();
			// Read details
			int[] info= (int[])entries.get(name);
			// Every name is placed below the output path
			name= new StringBuffer(path).append(name.startsWith("/") ? "" : "/")
						.append(name).toString();

			try{
				// a parent-directory part in the pack's or the entry's name would leave it
				if(("/" + packName + name.substring(path.length()) + "/").indexOf("/../") >= 0){
					throw new IOException("NAME OUTSIDE PACK: " + name);
				}
				// The pack is opened again for each entry and read from its start.
				in= Connector.openInputStream(this.filePath);
				// Go to begin of file
				byte[] temp= new byte[16784];
				int length= 16784;
				int bytes= info[0];
				// Sniff to offset; a pack that ends before it is an I/O error
				while(bytes > 0){
					// read returns -1 at the end of the stream; a read of zero bytes just loops
					// again.
					int read= in.read(temp, 0,
						(length > bytes ? bytes : length));
					if(read < 0){
						throw new IOException("PACK ENDS EARLY");
					}
					bytes -= read;
				}
				// Creates file
				bytes= info[1];
				Playlist.createDirectories(name);
				// An existing file is deleted, so every entry is written from scratch.
				if((fc=(FileConnection) Connector.open(name)).exists()){
					fc.delete();
				}
				fc.create();
				// Copy file
				out= fc.openOutputStream();
				// Copy data in chunks of at most the buffer size
				while(bytes > 0 &&
					(length= in.read(temp, 0,
							((bytes < temp.length) ? bytes : temp.length))) > 0){
					out.write(temp, 0, length);
					bytes -= length;
				}
				// Data left to copy means the pack ended before the entry's recorded size.
				if(bytes > 0){
					throw new IOException("PACK ENDS EARLY");
				}
				// Close file
				in.close();
				out.close();
				fc.close();
			}
			catch(IOException ioe){
				err= -3;
				ioe.printStackTrace();
				return err;
			}
		}
		// Return state
		return err;
	}


}
