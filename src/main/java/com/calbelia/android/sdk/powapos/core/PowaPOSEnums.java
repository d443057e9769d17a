package com.calbelia.android.sdk.powapos.core;

/**
 * Each enum maps to one wire byte. The static valueOf(byte) is an overload beside the
 * compiler-generated valueOf(String). It does a linear search and returns null for any byte that
 * is not listed, so callers must null-check.
 */
public class PowaPOSEnums {
	/**
	 * Possible states of the rotation sensor.
	 * 
	 */
	public static enum RotationSensorStatus {
		/**
		 * Indicates the device on its primary orientation
		 */
		PRIMARY((byte) 0x00),

		/**
		 * Indicates the device is rotated
		 */
		ROTATED((byte) 0x01);

		/**
		 * Assigned only in the constructor, so each constant's byte is fixed.
		 */
		private byte value;

		private RotationSensorStatus(byte value) {
			this.value = value;
		}

		/**
		 * For example, valueOf((byte) 0x01) gives ROTATED, while valueOf((byte) 0x02) gives null.
		 */
		public static RotationSensorStatus valueOf(byte value) {
			for (RotationSensorStatus p : RotationSensorStatus.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * Possible states for the cash drawer
	 * 
	 */
	public static enum CashDrawerStatus {

		/**
		 * Indicates that the cash drawer is closed
		 */
		CLOSED((byte) 1),

		/**
		 * Indicates that the cash drawer is open
		 */
		OPEN((byte) 0);

		/**
		 * Note the polarity: CLOSED is 1 and OPEN is 0. The bytes, not the declaration order,
		 * decide the mapping.
		 */
		private byte value;

		private CashDrawerStatus(byte value) {
			this.value = value;
		}

		public static CashDrawerStatus valueOf(byte value) {
			for (CashDrawerStatus p : CashDrawerStatus.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * The result of initializing a peripheral
	 * 
	 */
	public static enum InitializedResult {

		/**
		 * Indicates a successful initialization of the peripheral
		 */
		SUCCESSFUL((byte) 0x01),

		/**
		 * Indicates that initialization of the peripheral has failed
		 */
		ERROR((byte) 0x00);

		private byte value;

		/**
		 * Here 1 means success and 0 means failure, the opposite of PrintJobResult, where 0 is
		 * success.
		 */
		private InitializedResult(byte value) {
			this.value = value;
		}

		public static InitializedResult valueOf(byte value) {
			for (InitializedResult p : InitializedResult.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * Used to indicate a peripheral
	 * 
	 */
	public static enum DeviceInfoType {
		/**
		 * Signifies a MCU
		 */
		MCU((byte) 0x01),

		/**
		 * Signifies a printer
		 */
		PRINTER((byte) 0x02);

		private byte value;

		private DeviceInfoType(byte value) {
			this.value = value;
		}

		public static DeviceInfoType valueOf(byte value) {
			for (DeviceInfoType p : DeviceInfoType.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * An enum indicating the possible ports of USBCOM devices
	 * 
	 */
	public static enum PowaUSBCOMPort {
		/**
		 * The internal USB port
		 */
		USB_INTERNAL((byte) 4),

		/**
		 * The first USBCOM device connectable to the MCU.
		 */
		USBCOM_1((byte) 5),

		/**
		 * The second USBCOM device connectable to the MCU.
		 */
		USBCOM_2((byte) 6);

		/**
		 * Codes start at 4, so bytes 0 to 3 map to null. USB_INTERNAL is a valid port value even
		 * though the callbacks describe USBCOM slots.
		 */
		private byte value;

		private PowaUSBCOMPort(byte value) {
			this.value = value;
		}

		public static PowaUSBCOMPort valueOf(byte value) {
			for (PowaUSBCOMPort p : PowaUSBCOMPort.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * The possible results of a print job
	 * 
	 */
	public static enum PrintJobResult {
		/**
		 * Retrieved when the print job has completed successfully
		 */
		SUCCESSFUL((byte) 0x00),

		/**
		 * Retrieved when the print has been aborted
		 */
		ABORTED((byte) 0x01),

		/**
		 * Retrieved when the system has no paper detected during the print job.
		 */
		OUT_OF_PAPER((byte) 0x02);

		private byte value;

		private PrintJobResult(byte value) {
			this.value = value;
		}

		/**
		 * Converts a byte into a {@link PrintJobResult}
		 * 
		 * @param value
		 *            A byte denoting the PrintJobResult. For example: For
		 *            {@link #SUCCESSFUL}, pass <code>0</code>, <code>1</code>
		 *            for {@link #ABORTED}, and <code>2</code> for
		 *            {@link #OUT_OF_PAPER}
		 * @return The PrintJobResult if within 0-2. <code>null</code> otherwise.
		 */
		public static PrintJobResult valueOf(byte value) {
			// Declaration order does not matter, because matching is done on getValue().
			for (PrintJobResult p : PrintJobResult.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	};

	/**
	 * Only 0x01 is defined, so any other failure byte reaches onMCUBootloaderUpdateFailed as null.
	 */
	public static enum BootloaderUpdateError {
		INVALID_IMAGE((byte) 0x01);

		private byte value;

		private BootloaderUpdateError(byte value) {
			this.value = value;
		}

		public static BootloaderUpdateError valueOf(byte value) {
			for (BootloaderUpdateError p : BootloaderUpdateError.values()) {
				if (p.getValue() == value)
					return p;
			}
			return null;
		}

		public byte getValue() {
			return value;
		}
	}
}
