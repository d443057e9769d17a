/*
 * Turns card reader output into track 1, track 2, PAN, expiry and cardholder name, and also holds
 * the encrypted data, PIN block, key serial and EMV data that callers set. Data enters through the
 * framed-response constructor, through SetTrack, SetTrack1 or SetTrack2 with raw sentinel-framed
 * tracks, or through SetPan and SetExpire for keyed entry. Each entry path first clears the
 * previous PAN, expiry and CVV2, then extractData rebuilds PAN, expiry and name from whichever
 * tracks passed verification. bGood and bSwiped record whether the result passed checks and came
 * from a swipe. getCardType and getPanMaxLength classify the PAN by its leading digits.
 */
package com.veltaZo.ePNMobile.base.util;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Track1, Track2, Pan and ExpDate can each be null (cleared) or an empty message (failed frame);
 * the getters return an empty message or empty string in both cases, so callers need not test for
 * null.
 */
public class SerialCardData {
	protected String tag = "symeVan" ;
	protected SerialMessage response = null;
	/**
	 * Tracks are held with their sentinels: '%...?' for track 1 and ';...?' for track 2.
	 */
	protected SerialMessage Track1 = null;
	protected SerialMessage Track2 = null;
	protected SerialMessage Pan = null;
	protected SerialMessage ExpDate = null;
	/**
	 * Set by several paths with different rules: the constructor needs Mod10 plus the expected
	 * length, SetTrack1/2 need only track verification, SetPan needs only Mod10, and SetEncrypted
	 * can clear it.
	 */
	protected boolean bGood = false;
	protected boolean bSwiped = false;
	/**
	 * Starts true and clearExpire resets it to true, so only SetExpire can make it false.
	 */
	protected boolean bExpired = true;
	protected String EMVData;
	/**
	 * When set, getCardType classifies this value instead of Pan.
	 */
	protected String MaskedPan;
	/**
	 * When set, getTruncatedCardNum uses it instead of the last four digits of Pan.
	 */
	protected String sLastFour;


	protected Logger myXLog = Logger.getLogger();

	/**
	 * SetTrack1 reads this, so SetEncrypted has to run before SetTrack1 for the two-argument mask
	 * conversion to be used; null means no encrypted data is held.
	 */
	protected String encFormat = null;
	protected SerialMessage encData = null;
	protected SerialMessage KeySerial;
	protected SerialMessage PinBlock;
	protected String sName = null;
	protected String sFirstName = null;
	protected String sLastName = null;
	protected String sExpMM = null;
	protected String sExpYY = null;
	protected String sCVV2 = null;
	/**
	 * Used by SetExpire to make sure a value is all digits before Integer.parseInt is called on
	 * it.
	 */
	public String numbers_only_regex = "[0-9]+";
	protected boolean isEMVCard = false;

	public static final int PAN_MAX_LENGTH = 19;

	@SuppressWarnings("deprecation")
	public SerialCardData() {
		super();
	}

	@SuppressWarnings("deprecation")
	public SerialCardData( SerialMessage a_response ) {
		Log.i( tag, "SerialCardData()" );
		response = a_response;

		Track1 = null;
		Track2 = null;
		Pan = null;
		clearExpire();
		sCVV2 = null;
		bGood = false;
		bSwiped = false;

		myXLog = Logger.getLogger();

		int ii;
		int totalLength = response.length();
		int stxPos;

		// find STX
		for ( ii = 0; ii < totalLength; ii++ )
			if ( response.getByte( ii ) == 0x02 )
				break;
		stxPos = ii;

		// check the status byte that follows STX
		boolean bIsAladdin = ( response.getByte( ii + 4 ) == '0' );

		// A non-'0' status leaves empty tracks and PAN with bGood false, so the getters still
		// return messages.
		if ( ! bIsAladdin ) {
			Track1 = new SerialMessage( false );
			Track2 = new SerialMessage( false );
			Pan = new SerialMessage( false );
			bGood = false;
			myXLog.xlog("Bad Track1, abandon ship");
			return;
		}

		// skip into data
		int pan, track2;

		// The bytes between the status byte and offset STX+9 are skipped, not parsed.
		int len = stxPos + 9;

		totalLength = response.length();
		pan = len;
		Track1 = new SerialMessage( false );
		// The frame carries no sentinels, so '%' and '?' are added back; verifyTrack1 needs the
		// '%' start.
		Track1.appendByte( (byte) '%' );
		// copy track 1 up to the field separator
		while ( pan < totalLength ) {
			byte data = response.getByte( pan );
			if ( data == 0x1C )
				break;
			Track1.appendByte( data );
			pan++;
		}
		Track1.appendByte( (byte) '?' );
		// end track

		track2 = pan + 1;

		Track2 = new SerialMessage( false );
		Track2.appendByte( (byte) ';' );
		while ( track2 < totalLength ) {
			byte data = response.getByte( track2++ );
			if ( data == 0x1C ) // FS
				break;
			Track2.appendByte( data );
		}
		Track2.appendByte( (byte) '?' );

		// A rejected track becomes an empty message rather than null, so extractData's length > 10
		// tests skip it and the length logging below can still call length().
		if ( ! verifyTrack1() )
			Track1 = new SerialMessage( false );
		else
			bSwiped = true;

		if ( ! verifyTrack2() )
			Track2 = new SerialMessage( false );
		else
			bSwiped = true;

		// Extract data fields
		extractData();
		// only lengths are logged, never the card data itself
		myXLog.xlog("INPUT   :" + response.length());
		myXLog.xlog("Track1  :" + Track1.length());
		myXLog.xlog("Track2  :" + Track2.length());
		myXLog.xlog("Pan     :" + Pan.length());
		myXLog.xlog("ExpDate :" + ExpDate.length());
		// card is good when the PAN passes Mod10 and has the expected length
		bGood =
			( Mod10.validate( Pan.toString() ) &&
			( Pan.length() == getPanMaxLength() ) );

		if( ! bGood && Pan != null ) {
			myXLog.xlog(	"SerialCardData Bad PAN: " +
								"Mod10(" + Mod10.validate( Pan.toString() ) + ") " +
								"PanLength(" + Pan.length() + ") " +
								"ExpectedLength(" + getPanMaxLength() + ")" );
		}
	}

	/**
	 * Replaces track 1 from raw '%...?' bytes and leaves Track2 as it was. Returns false and nulls
	 * Track1 when the start sentinel or the 'B' format code is wrong; otherwise marks the card
	 * good and swiped without a Mod10 test.
	 */
	public boolean SetTrack1( SerialMessage m ) {
		Log.i( tag, "SetTrack1" );
		response = null;
		Track1 = null;
		Pan = null;
		clearExpire();
		sCVV2 = null;


		bGood = false;
		bSwiped = false;


		// An "symevan" encrypted format routes track 1 through the two-argument mask conversion.
		if(encFormat != null && encFormat.equalsIgnoreCase("symevan")){
			Track1 = convertToDigitMask( m, "Symevan" );
		} else {
			Track1 = convertToDigitMask( m );
		}

		// Can we verify the track ?
		if ( ! verifyTrack1() ) {
			myXLog.xlog("SetTrack1: Bad Track 1");
			Track1 = null;
			return false;
		}
		else
			bGood = true;

		bSwiped = true;

		// Pan and ExpDate were cleared above, so this re-derives them from the new track 1,
		// falling back to any track 2 still held.
		extractData();

		return true;
	}

	/**
	 * Track1 is not cleared here, so if a track 1 longer than 10 bytes is still held, extractData
	 * takes the PAN from track 1 rather than from this track.
	 */
	public boolean SetTrack2( SerialMessage m ) {
		Log.i( tag, "SetTrack2 called" );

		response = null;
		Track2 = null;
		Pan = null;
		clearExpire();
		sCVV2 = null;

		bGood = false;
		bSwiped = false;

		Track2 = convertToDigitMask( m );

		// Can we verify the track ?
		if ( ! verifyTrack2() ) {
			myXLog.xlog("SetTrack2: Bad Track 2");
			Track2 = null;
			return false;
		}
		else
			bGood = true;

		bSwiped = true;

		// Close it off after the end sentinel
		int length = Track2.length();
		int ii;
		for ( ii = 0; ii < length; ii++ )
			if ( Track2.getByte( ii ) == '?' ) {
				// Keeps everything up to and including the first '?' and drops what follows, e.g.
				// ';123=45?X' becomes ';123=45?'.
				Track2 = new SerialMessage( Track2.getByteSubset( 0, ii + 1 ) );
				break;
			}

		extractData();

		return true;
	}

	/**
	 * Splits the buffer at each '?' end sentinel and sends each piece to SetTrack1 or SetTrack2 by
	 * its first byte. For example, '%B..?;4..?' yields two pieces; bytes after the last '?' are
	 * ignored. If no piece is accepted, the whole buffer is wrapped in sentinels: a leading 'B'
	 * (66) makes it track 1, anything else makes it track 2.
	 */
	public void SetTrack( SerialMessage m ) {

		// handle just found tracks

		Integer[] ETXs = m.matches( (byte) '?' );
		int dataLen;
		SerialMessage mNew;
		byte track_indicator;
		int base = 0;
		boolean bDataUsed = false;
		for ( int ii = 0; ii < ETXs.length; ii++ ) {
			dataLen = ETXs[ ii ].intValue() - base + 1;
			mNew = new SerialMessage(m.getByteSubset( base, dataLen ));
			track_indicator = mNew.getByte( 0 );
			if ((track_indicator == '%' && SetTrack1(mNew)) ||
					(track_indicator == ';' && SetTrack2(mNew)) )
				bDataUsed = true;
			// Moves the start past this sentinel so the next piece begins at the next track's
			// start sentinel.
			base = ETXs[ ii ].intValue() + 1;
		}

		if ( ! bDataUsed ) {
			// No Stx or ETX
			// process what is here as Track 1 or Track 2 ??
			if ( m.getByte( 0 ) == 66 ) {
				// starts with 'B': treat as track 1
				String tmp = m.toString();
				tmp = new String("%" + tmp + "?");
				SetTrack1(new SerialMessage(tmp));
			}
			else {
				// straight track2, header it
				String tmp = m.toString();
				tmp = new String(";" + tmp + "?");
				SetTrack2(new SerialMessage(tmp));
			}
		}

	}

	public void SetTrack( String m ) {
		SetTrack(new SerialMessage(m));
	}

	public void setiMagPayTrack1( String m ){

	}


	/**
	 * Keyed entry drops both tracks, turns null or empty input into an empty PAN, and sets bGood
	 * from Mod10 alone, with no length check unlike the framed constructor.
	 */
	public void SetPan( String m ) {
		Log.i( tag, "SetPan" );
		Track1 = null;
		Track2 = null;

		if ( m == null || m.length() == 0 )
			Pan = new SerialMessage( false );
		else
			Pan = new SerialMessage( m );

		clearExpire();
		sCVV2 = null;

		bGood = Mod10.validate( m );
		bSwiped = false;
	}

	/**
	 * Empty month or year only sets bExpired and leaves ExpDate, sExpMM and sExpYY as they were.
	 * Otherwise it keeps the last two digits of a longer year and builds ExpDate as 'MM/YY'.
	 * Worked case with curYear 30 and curMonth 4: ('03','30') is expired, ('04','30') is not, and
	 * ('01','75') is expired because any year above 60 counts as expired.
	 */
	public void SetExpire( String mm, String yy ) {
		if( StringUtils.isEmpty(mm) || StringUtils.isEmpty(yy) ) {
			bExpired = true;
			return;
		}

		sExpMM = mm;
		if( yy.length() <= 2 ) //if its 2 or less, just grab the card YY in spite of a MMYYYY issue
			sExpYY = yy;
		else
			sExpYY = yy.substring( yy.length()-2 );

		ExpDate = new SerialMessage( sExpMM + '/' + sExpYY );

		// see if this is a valid/current expiration date
		Calendar cal = Calendar.getInstance( Locale.US );
		int curMonth = cal.get( Calendar.MONTH ) + 1; //month returned 0 based
		int curYear = cal.get( Calendar.YEAR );

		// Reduces the calendar year to two digits so it compares directly with sExpYY.
		if( curYear >= 2000 )
			curYear -= 2000;
		else if( curYear >= 100 )
			curYear -= 100;

		// Non-numeric month or year parts never match these tests, so they fall through to not
		// expired.
		if( (sExpYY.matches( numbers_only_regex ) &&
				Integer.parseInt( sExpYY ) < curYear	) ||
			(sExpYY.matches (numbers_only_regex ) &&
				Integer.parseInt( sExpYY ) > 60		))
			bExpired = true;
		else if( sExpYY.matches( numbers_only_regex ) &&
				 Integer.parseInt( sExpYY ) == curYear &&
				 sExpMM.matches( numbers_only_regex ) &&
				 Integer.parseInt( sExpMM ) < curMonth)
			bExpired = true;
		else
			bExpired = false;
	}

	/**
	 * extractData only looks for a date while ExpDate is null, so this reset is what lets a new
	 * track supply a new expiry.
	 */
	private void clearExpire() {
		ExpDate = null;
		sExpMM = null;
		sExpYY = null;
		bExpired = true;
	}

	public boolean isExpired() {
		return bExpired;
	}

	public String getCVV2() {
		return sCVV2;
	}

	public void setCVV2( String cvv2 ) {
		sCVV2 = cvv2;
	}

	private boolean isDigit(byte m ) {
		switch(	m	) {
			case ( byte )'0': case ( byte )'1':
			case ( byte )'2': case ( byte )'3':
			case ( byte )'4': case ( byte )'5':
			case ( byte )'6': case ( byte )'7':
			case ( byte )'8': case ( byte )'9':
				return true;
		}
		return	false;
	}

	// insert a number to the message when the asterisk is detected
	public SerialMessage convertToDigitMask( SerialMessage m ) {
		byte mask = '*';

		Integer[] pos = m.matches( mask );
		if	( pos.length > 4 ) {
			for ( int jj = 0; jj < pos.length; jj++ ) {
				m.setByte( pos[jj].intValue(), (byte) '0');
			}

			// if * detected and data is track 1
			if	(	m.getByte(0) == '%'	) {
				// set data as track 1
				m.setByte( 1, (byte)'B');
				// find ending '^'
				Integer[] pos1 = m.matches((byte) '^');
				if(	pos1.length > 0	) {
					// extract pan
					byte[] tempPan = m.getByteSubset( 2, pos1[0].intValue() - 2 );
					SerialMessage Pan;
					Pan = new SerialMessage( tempPan );

					// bump the 8th digit until the PAN passes Mod10
					while ( ( Pan.length() > 12 ) &&
						! Mod10.validate( Pan.toString() ) ) {
						Pan.setByte( 7, (byte) (Pan.getByte( 7 ) + 1) );
					}

					// write the adjusted digit back into the track
					m.setByte( 9, Pan.getByte( 7 ) );
				}
			}
			else if (	m.getByte(0) == ';'	) {
				// find ending '='
				Integer[] pos1 = m.matches((byte) '=');
				if(	pos1.length > 0	) {
					// extract pan
					byte[] tempPan = m.getByteSubset( 1, pos1[0].intValue() - 1 );
					SerialMessage Pan;

					Pan = new SerialMessage( tempPan );

					// bump the 8th digit until the PAN passes Mod10
					while ( ( Pan.length() > 12 ) &&
						! Mod10.validate( Pan.toString() ) ) {
						Pan.setByte( 7, (byte) (Pan.getByte( 7 ) + 1) );
					}

					// write the adjusted digit back into the track
					m.setByte( 8, Pan.getByte( 7 ) );
				}
			}
		}
		return m;
	}

	/**
	 * Unlike the one-argument overload, this neither counts nor replaces '*'. It only bumps the
	 * 8th PAN digit, and only for source "symevan" in any case.
	 */
	public SerialMessage convertToDigitMask( SerialMessage m, String source ) {

		if ( source.equalsIgnoreCase("symevan") ) {
			// data is track 1
			if ( m.getByte( 0 ) == '%' ) {
				// find ending '^'
				Integer[] pos1 = m.matches((byte) '^');
				if ( pos1.length > 0 ) {
					// extract pan
					byte[] tempPan = m.getByteSubset( 2, pos1[ 0 ].intValue() - 2 );
					SerialMessage Pan;
					Pan = new SerialMessage( tempPan );

					// bump the 8th digit until the PAN passes Mod10
					while ( ( Pan.length() > 12 ) &&
							! Mod10.validate( Pan.toString() ) ) {
						Pan.setByte( 7, (byte) ( Pan.getByte( 7 ) + 1 ) );
					}

					// write the adjusted digit back into the track
					m.setByte( 9, Pan.getByte( 7 ) );
				}
			}
			else if ( m.getByte( 0 ) == ';' ) {
				// find ending '='
				Integer[] pos1 = m.matches((byte) '=');
				if ( pos1.length > 0 ) {
					// extract pan
					byte[] tempPan = m.getByteSubset( 1, pos1[ 0 ].intValue() - 1 );
					SerialMessage Pan;

					Pan = new SerialMessage( tempPan );

					// bump the 8th digit until the PAN passes Mod10
					while ( ( Pan.length() > 12 ) &&
							! Mod10.validate( Pan.toString() ) ) {
						Pan.setByte( 7, (byte) ( Pan.getByte( 7 ) + 1 ) );
					}

					// write the adjusted digit back into the track
					m.setByte( 8, Pan.getByte( 7 ) );
				}
			}
		}
		return m;
	}

	/**
	 * The PAN is the first run of ASCII digits in track 1, or in track 2 when no PAN came from
	 * track 1. The track 1 path leaves Pan non-null even when it finds no digits, and then track 2
	 * is not tried. Expiry is read only when ExpDate is null, and name parsing always runs last.
	 */
	public void extractData() {
		byte temp1[];
		byte temp2[];
		int ll;
		int ii;
		// extract the PAN from track 1
		if ( Track1 != null && Track1.length() > 10 ) {
			Pan = new SerialMessage( false );
			ll = Track1.length();
			byte[] data = Track1.getBytes();
			// skip to the first digit
			for ( ii = 0; ii < ll; ii++ ) {
				// check for a digit. If found then break
				if ( isDigit( data[ ii ] ) )
					break;
			}

			// copy digits up to the first non-digit
			for ( ; ii < ll; ii++ ) {
				// if not digit then exit loop
				if ( ! isDigit( data[ ii ] ) )
					break;
				else
					// add digit to the extracted PAN
					Pan.appendByte( data[ ii ] );
			}
		}

		// if PAN not already extracted
		if ( Pan == null && Track2 != null && Track2.length() > 10 ) {
			Pan = new SerialMessage( false );

			ll = Track2.length();
			byte[] data = Track2.getBytes();

			for ( ii = 0; ii < ll; ii++ ) {
				// check for a digit. If found then break
				if ( isDigit( data[ ii ] ) )
					break;
			}

			// copy digits up to the first non-digit
			for ( ; ii < ll; ii++ )
				// if not digit then exit loop
				if ( ! isDigit( data[ ii ] ) )
					break;
				else
					// add digit to the extracted PAN
					Pan.appendByte( data[ ii ] );
		}

		// if we need to find the expiration date
		if ( ExpDate == null ) {
			if ( Track1 != null && Track1.length() > 10 ) {
				temp1 = new byte[2];
				temp2 = new byte[2];

				ll = Track1.length();
				int ll1 = 0;
				// loop through data
				for ( ii = 0; ii < ll; ii++ ) {
					// if this is a field separator
					if ( Track1.getByte( ii ) == '^' )
					{
						ll1++;

						// The four bytes after the second '^' are YYMM. For example, '^3004' gives
						// month '04' and year '30', passed to SetExpire as ('04', '30').
						if ( ll1 == 2 ) {
							temp2[0] = Track1.getByte( ii + 1 );
							temp2[1] = Track1.getByte( ii + 2 );
							temp1[0] = Track1.getByte( ii + 3 );
							temp1[1] = Track1.getByte( ii + 4 );

							SetExpire( new String(temp1), new String(temp2) );
							break;
						}
					}
				}
			}
			if(	ExpDate == null && Track2 != null &&	Track2.length() > 10 ) {
				temp1 = new byte[2];
				temp2 = new byte[2];
				ll = Track2.length();
				for ( ii = 0; ii < ll; ii++ ) {
					// On track 2 the YYMM bytes follow the first '=' directly.
					if ( Track2.getByte( ii ) == '=' ) {
						temp2[0] = Track2.getByte( ii + 1 );
						temp2[1] = Track2.getByte( ii + 2 );
						temp1[0] = Track2.getByte( ii + 3 );
						temp1[1] = Track2.getByte( ii + 4 );

						SetExpire( new String(temp1), new String(temp2) );
						break;
					}
				}
			}
		}

		// Runs on every call, so the name fields are cleared whenever Track1 is null.
		processCardHolderName();
	}

	public boolean isCardGood() {
		return bGood;
	}

	public boolean isSwiped() {
		return bSwiped;
	}

	public void setbGood() {
		this.bGood = true;
	}

	public void setisSwiped() {
		this.bSwiped = true;
	}

	public void setCardGood(boolean cardgood)
	{
		this.bGood = cardgood;
	}

	/**
	 * Checks the length, the '%' start sentinel and the 'B' format code; the end sentinel is not
	 * checked.
	 */
	public boolean verifyTrack1() {
		if ( Track1.length() <= 2 )
			return false;

		// check start sentinel for track1
		if ( Track1.getByte( 0 ) != '%' )
			return false;

		// check format information rand x bytes for track1
		if ( Track1.getByte( 1 ) != 'B' )
			return false;

		return	true;
	}

	/**
	 * Requires ';' followed by a digit.
	 */
	public boolean verifyTrack2() {
		if ( Track2.length() <= 2 )
			return false;

		// check start sentinel for track2
		if ( Track2.getByte( 0 ) != ';' )
			return false;

		// check first digit
		if (! isDigit( Track2.getByte( 1 ) ) )
			return false;

		return	true;
	}

	public SerialMessage getTrack1() {
		if ( Track1 == null )
			return new SerialMessage( false );
		return new SerialMessage( Track1 );
	}

	public SerialMessage getTrack2() {
		if ( Track2 == null )
			return new SerialMessage( false );
		return new SerialMessage( Track2 );
	}

	/**
	 * Returns the first of these that is present: track 1, track 2, PAN, then encrypted data. With
	 * encrypted data it returns an empty string when there is no format, plain text for the
	 * 'BBPOS' format and hex for any other format.
	 */
	public String getTrack() {
		if ( Track1 != null)
			return Track1.toString();
		if ( Track2 != null)
			return Track2.toString();
		if ( Pan != null)
			return getPan().toString();
		if ( getEncFormat() == null )
			return "";
		if(getEncFormat().equalsIgnoreCase("BBPOS")) {
			return encData.toString();
		}else {
			return getHexEncData();
		}

	}

	public String getHexEncData() {
		return encData.toHexString();
	}

	public SerialMessage getPan() {
		if ( Pan == null )
			return new SerialMessage( false );
		else
			return new SerialMessage( Pan );
	}

	public SerialMessage getExpDate() {
		if ( ExpDate == null )
			return new SerialMessage( false );
		return new SerialMessage( ExpDate );
	}

	/**
	 * '4', '5' and '6' are decided by the first digit; for a '6' prefix, '6033' gets its own
	 * label. Other prefixes parse the first eight bytes as an int and test fixed ranges, e.g.
	 * 34xxxxxx or 37xxxxxx fall in the first two ranges. A parse failure leaves 99999999, which
	 * matches no range and gives 'Unknown'.
	 */
	public SerialMessage getCardType( SerialMessage pan ) {
		byte PAN0 = pan.getByte( 0 );

		if( PAN0 == '4' )
			return new SerialMessage( new String("Visa") );

		if( PAN0 == '5' )
			return new SerialMessage( new String("Mastercard") );

		else if( PAN0 == '6' ) {

			String temp = new String( pan.getByteSubset( 0, 6 ) );

			if( temp.startsWith( "6033" ) ) //Opti card
				return new SerialMessage( new String("Opticard") );

			return new SerialMessage( new String("Discover") ); //Discover
		}
		else {
			int iFirst8 = 99999999;
			String sTmp = new String( pan.getByteSubset( 0, 8 ) );
			try
			{

				iFirst8 = Integer.parseInt( sTmp );
			}
			catch( Exception e )
			{ iFirst8 = 99999999; }
			Log.i("" , "firstEight :" + sTmp + ":" + (new Integer(iFirst8)).toString() + ":");
			if( iFirst8 >= 34000000 && iFirst8 <= 34999999 )
				return new SerialMessage( new String("AMEX") );

			else if( iFirst8 >= 37000000 && iFirst8 <= 37999999)
				return new SerialMessage( new String("AMEX") );

			// Carte Blanche: 39300000 - 39499999
			else if( iFirst8 >= 39300000 && iFirst8 <= 39499999)
				return new SerialMessage( new String("Carte Blanche") );

			// Discover: 30000000 - 30599999
			else if( iFirst8 >= 30000000 && iFirst8 <= 30599999)
				return new SerialMessage( new String("Discover") );

			// Discover: 36000000 - 36999999
			else if( iFirst8 >= 36000000 && iFirst8 <= 36999999)
				return new SerialMessage( new String("Discover") );

			// Discover: 38000000 - 38999999
			else if( iFirst8 >= 38000000 && iFirst8 <= 38999999)
				return new SerialMessage( new String("Discover") );

			// Discover: 30830000 - 33299999
			else if( iFirst8 >= 30830000 && iFirst8 <= 33299999)
				return new SerialMessage( new String("Discover") );

			// JCB range 35280000 - 35899999, reported as Discover
			else if( iFirst8 >= 35280000 && iFirst8 <= 35899999)
				return new SerialMessage( new String("Discover") );
		}
		return new SerialMessage( new String("Unknown") );
	}

	/**
	 * Returns an empty message when neither MaskedPan nor Pan is set.
	 */
	public SerialMessage getCardType() {
		if ( MaskedPan != null )
			return getCardType(new SerialMessage( MaskedPan) );
		else if ( Pan != null )
			return getCardType(Pan);
		return new SerialMessage( false );
	}

	/**
	 * Uses the same prefix rules as getCardType to give the expected digit count: 18 for '6033',
	 * 15 for 34 or 37 prefixes, 14 for 39300000-39499999, and 16 otherwise. Returns -1 when no PAN
	 * is held; the framed constructor compares this with the actual PAN length.
	 */
	public int getPanMaxLength()
	{
		if( Pan == null )
			return -1;

		byte PAN0 = Pan.getByte( 0 );

		if( PAN0 == '4' )
			return 16;

		else if( PAN0 == '5' )
			return 16;

		else if( PAN0 == '6' )
		{
			String temp = new String( Pan.getByteSubset( 0, 6 ) );

			if ( temp.startsWith( "6033" ) ) //Opti card
				return 18;

			return 16;
		}
		else
		{
			int iFirst8 = 99999999;
			String sTmp = new String( Pan.getByteSubset( 0, 8 ) );
			try
			{

				iFirst8 = Integer.parseInt( sTmp );
			}
			catch( Exception e )
			{ iFirst8 = 99999999; }
			myXLog.xlog("firstEight :" + sTmp + ":" + (new Integer(iFirst8)).toString() + ":");
			if( iFirst8 >= 34000000 && iFirst8 <= 34999999 )
				return 15;

			else if( iFirst8 >= 37000000 && iFirst8 <= 37999999)
				return 15;

			// Carte Blanche: 39300000 - 39499999
			else if( iFirst8 >= 39300000 && iFirst8 <= 39499999)
				return 14;

			// Discover: 30000000 - 30599999
			else if( iFirst8 >= 30000000 && iFirst8 <= 30599999)
				return 16;

			// Discover: 36000000 - 36999999
			else if( iFirst8 >= 36000000 && iFirst8 <= 36999999)
				return 16;

			// Discover: 38000000 - 38999999
			else if( iFirst8 >= 38000000 && iFirst8 <= 38999999)
				return 16;

			// Discover: 30830000 - 33299999
			else if( iFirst8 >= 30830000 && iFirst8 <= 33299999)
				return 16;

			// JCB: 35280000 - 35899999
			else if( iFirst8 >= 35280000 && iFirst8 <= 35899999)
				return 16;
		}
		// Default length for all others card types
		return 16;
	}




	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append( "SerialCardData (" );
		if( Track1 == null )
			sb.append( ',' );
		else
		{
			sb.append( Track1.toString() );
			sb.append( ',' );
		}

		if( Track2 == null )
			sb.append( ',' );
		else
		{
			sb.append( Track2.toString() );
			sb.append( ',' );
		}

		if( Pan == null )
			sb.append( ',' );
		else
		{
			sb.append( Pan.toString() );
			sb.append( ',' );
		}

		if( ExpDate == null )
			sb.append( ')' );
		else
		{
			sb.append( ExpDate.toString() );
			sb.append( ')' );
		}

		return sb.toString();
	}

	/**
	 * Returns 'X' plus the stored last four when set, otherwise 'X' plus the last four PAN digits,
	 * or the whole PAN when it is shorter than four digits. Returns an empty string when neither
	 * is available.
	 */
	public String getTruncatedCardNum() {
		if( sLastFour != null )
			return 'X' + sLastFour;

		else if( Pan != null )
		{
			String temp = getPan().toString();
			return 'X' + temp.substring(	Math.max( 0, temp.length() - 4 ), temp.length() );
		}

		return "";
	}

	public String getCardInfo() {
		// For example, an unclassified PAN ending in 1234 gives 'Unknown X1234'.
		return getCardType().toString() + " " + getTruncatedCardNum();
	}


	/**
	 * The name lies between the first and second '^' of track 1 in LAST/FIRST form; for example,
	 * '^AAA/BBB ^' gives first 'BBB', last 'AAA' and full name 'BBB AAA'. A name with no '/' is
	 * stored as first name only. The fields are cleared first, so a failed parse leaves them null.
	 */
	private void processCardHolderName() {
		String track1;
		String name;
		int nameEnd;

		sName = null;
		sFirstName = null;
		sLastName = null;

		if( Track1 == null )
			return;

		track1 = Track1.toString();
		// With no '^', indexOf gives -1, so the substring starts at 0; the search for a second '^'
		// then usually fails and the method returns.
		name = track1.substring( track1.indexOf( '^' ) + 1 );
		if ( name.indexOf( '^' ) == -1 )
			return;
		name = name.substring( 0, name.indexOf( '^' ) );

		nameEnd = name.indexOf( '/' );
		if ( nameEnd == -1 )
			sFirstName = name;

		else
		{
			sFirstName = name.substring( nameEnd + 1 ).trim();
			sLastName = name.substring( 0, nameEnd ).trim();
		}

		sName = ( sLastName == null ) ? sFirstName : sFirstName + ' ' + sLastName;
	}

	public String getFirstName() {
		if( sFirstName == null )
			return "";

		return sFirstName;

	}

	public String getLastName() {
		if( sLastName == null )
			return "";

		return sLastName;
	}

	public String getName() {
		if( sName == null )
			return "";

		return sName;
	}

	public String getExpMM() {
		if( sExpMM == null )
			return "";

		return sExpMM;
	}

	public String getExpYY() {
		if	( sExpYY == null )
			return "";

		return sExpYY;
	}

	/**
	 * Rechecks the current PAN and overwrites bGood with the result; with no PAN it returns false
	 * and leaves bGood unchanged.
	 */
	public boolean Mod10CheckPassed() {
		if( Pan == null )
			return false;

		if( Mod10.validate( Pan.toString() ) ) {
			bGood = true;
			return true;
		} else {
			bGood = false;
			return false;
		}
	}

	public String getsLastFour() {
		return sLastFour;
	}

	public void setsLastFour(String sLastFour) {
		this.sLastFour = sLastFour;
	}

	public void setMaskedPan( String maskedPan ) {
		MaskedPan = maskedPan;
	}

	public String getMaskedPan() {
		return MaskedPan;
	}

	/**
	 * An empty format with data becomes 'Unspecified'; a named format with no data becomes null;
	 * empty format with empty data stays an empty string. For 'MagneSafe', fewer than 12 '|'
	 * separators clears the data and bGood.
	 */
	public void SetEncrypted( String cardEnc, SerialMessage encData ) {
		this.encData = new SerialMessage( encData );
		this.encFormat = cardEnc;

		// label data without a format, drop the format when there is no data
		if ( this.encFormat.length() == 0 && this.encData.length() > 0 )
			this.encFormat = "Unspecified";
		if ( this.encFormat.length() > 0 && this.encData.length() == 0 )
			this.encFormat = null;

		if( this.encFormat != null &&
		        this.encFormat.equalsIgnoreCase( "MagneSafe" ) )
		{
			byte bytes[] = "|".getBytes();
			int iCount = this.encData.countChar( bytes[ 0 ] );
			myXLog.xlog("Magensa Field Seperator Count:" + iCount + ":");
			if(	iCount < 12 ) {
				bGood = false;
				myXLog.xlog("SetEncrypted: Bad Read - Not enough Field Seperators");
				this.encData.clearMessage();
			}
		}
	}

	public String getEncFormat() {
		return encFormat;
	}

	/**
	 * Expects a non-null format, i.e. SetEncrypted was called with data. 'IDTECH' and 'MP200' give
	 * hex through different helpers, and any other format gives plain text.
	 */
	public String getEncData() {
		if(encFormat.contentEquals("IDTECH")){
			return ePNStringUtils.toHexString(encData.getBytes());
		}else if(encFormat.contentEquals("MP200")){
			return encData.toHexString();
		}else
			return encData.toString();
	}

	/**
	 * Key serial, PIN block, EMV data and the EMV flag are only stored for callers; no parsing
	 * path in this class reads or clears them.
	 */
	public SerialMessage getKeySerial() {
		return KeySerial;
	}

	public void setKeySerial( SerialMessage keySerial ) {
		KeySerial = keySerial;
	}

	public SerialMessage getPinBlock() {
		return PinBlock;
	}

	public void setPinBlock( SerialMessage pinBlock ) {
		PinBlock = pinBlock;
	}

	public void setEMVData(String datav){
		this.EMVData = datav;
	}

	public String getEMVData(){
		return this.EMVData;
	}

	public boolean isEMVCard() {
		return isEMVCard;
	}

	public void setEMVCard(boolean isEMVCard) {
		this.isEMVCard = isEMVCard;
	}
}
