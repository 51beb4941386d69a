/*
 * A location parser for bus stops that turns a two-byte ID into a "P"-prefixed stop code and
 * accepts all data as valid.
 */
package cl.pelbeto.micro;

public class BusStopLocationDataParser extends LocationDataParser
{
	public BusStopLocationDataParser(OverlaySpec overlaySpec)
	{
		super(overlaySpec);
	}

	@Override
	public String decodeId(byte[] ba)
	{
		char firstChar=(char)(((ba[0]>>4)&0x0F)+'A');
		int number=((ba[0]&0x0F)<<8)|(ba[1]&0xFF);
		return "P"+firstChar+number;
	}

	@Override
	public boolean validateData()
	{
		return true;
	}

}
