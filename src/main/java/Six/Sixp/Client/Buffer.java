package Six.Sixp.Client;

/**
 * Buffer used to put together a message that arrives in chunks.
 */
class Buffer
{
	public byte[] Data;
	public int Pos;
	public int Size;
	public int Command;

	public Buffer(int size)
	{
		Data = new byte[size];
		Size = size;
		Pos = 0;
	}

	/**
	 * Grows the buffer, keeping the bytes already in it.
	 */
	public void Resize(int newSize)
	{
		if (newSize <= Size)
			return;
		byte[] tmp = new byte[newSize];
		System.arraycopy(Data, 0, tmp, 0, Size);
		Data = tmp;
		Size = newSize;
	}
}
