package com.renmeto.dynamicperception.dpnmxcontroller.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Contains static methods that, when invoked, will generate proper byte[] to
 * send to a dpnmx controller.
 */
public final class NmxCommands
{
    /**
     * Single-byte encodings used by booleanToByte for every on/off payload.
     */
    public static final byte FALSE = (byte) 0;
    public static final byte TRUE  = (byte) 1;

    /*
     * Some minor constants.
     */
    private static final byte[] BREAK_SEQUENCE = {0, 0, 0, 0, 0, (byte) 255};
    /**
     * The break sequence is 6 bytes, followed by address, subaddress, command and length, for 10
     * in total. This only sizes the initial buffer, so a wrong value would not change the bytes
     * produced.
     */
    private static final int HEADER_LENGTH = 10;
    /**
     * The largest unsigned 32-bit value, 2^32 - 1. Checks against it let callers pass the full
     * unsigned range in a long before the value is cast down to int.
     */
    private static final long UNSIGNED_INT_MAX = 4294967295L;
    /**
     * The largest unsigned 16-bit value, 2^16 - 1. Values up to it are cast to short, and the two
     * bytes on the wire keep the unsigned pattern. For example, 40000 becomes (short) -25536, sent
     * as 0x9C 0x40.
     */
    private static final int UNSIGNED_SHORT_MAX = 65535;
    /**
     * The largest unsigned 8-bit value. It is the upper bound for single-byte fields such as
     * device addresses and the ring and tip modes.
     */
    private static final int UNSIGNED_BYTE_MAX = 255;

    // Helper constructor to prevent instantiation.
    private NmxCommands() {
    }

    /**
     * Formats the command into a byte array made of the break sequence, the address,
     * the subaddress, the command byte, the data length and the data itself.
     *
     * @param address - The main address of the motor to execute against
     * @param subaddress - The motor address (or zero) of the motor to execute against
     * @param cmdByte - The command byte
     * @param data - the data to be sent (may be null)
     * @return A byte array with proper content or null if there is an error
     */
    private static byte[] format(final int address, final int subaddress, final byte cmdByte, final byte[] data)
    {
        // Capacity is the header plus the length of the data, if any.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_LENGTH + (data == null ? 0 : data.length));

        // write(byte[]) is inherited from OutputStream and declares IOException, so this try is
        // needed to compile. If that path is taken, the caller gets null instead of a frame.
        try
        {
            // Build output array.
            out.write(BREAK_SEQUENCE);
            // write(int) keeps only the low 8 bits, so an address above 255 wraps silently. For
            // example, 257 goes out as 1, which is the broadcast address. Callers must keep
            // addresses in 0-255.
            out.write(address);
            out.write(subaddress);
            out.write(cmdByte);

            // A null payload and an empty array produce the same frame: a length byte of 0 and
            // nothing after it.
            if (data == null)
            {
                out.write(0);
            }
            else
            {
                // The length field is one byte, so data longer than 255 bytes would wrap. The
                // largest payload built in this class is the 10-byte name from storedName.
                out.write(data.length);
                out.write(data);
            }
        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
            // Every public builder passes this result straight through. A caller can receive null
            // and must check for it before sending.
            return null;
        }

        // Return formatted byte array.
        return out.toByteArray();
    }

    /**
     * Converts a float value to a byte[] of four bytes.
     * @param data - the float value to convert
     * @return - a byte[] four bytes long
     */
    private static byte[] floatToByte(final float data) {

        final ByteArrayOutputStream out = new ByteArrayOutputStream(4);

        try
        {
            // ByteBuffer is big-endian by default, so the float goes out as its IEEE 754 bits,
            // most significant byte first. For example, 1.0f is sent as 0x3F 0x80 0x00 0x00.
            out.write(ByteBuffer.allocate(4).putFloat(data).array());

        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
            return null;
        }
        // Return formatted byte array.
        return out.toByteArray();
    }

    /**
     * Converts an int value to a byte[] of four bytes.
     * @param data - the int value to convert
     * @return - a byte[] four bytes long
     */
    private static byte[] intToByte(final int data) {

        final ByteArrayOutputStream out = new ByteArrayOutputStream(4);

        try
        {
            // Big-endian by default, most significant byte first. For example, 1000 is sent as
            // 0x00 0x00 0x03 0xE8, and -1 as 0xFF 0xFF 0xFF 0xFF.
            out.write(ByteBuffer.allocate(4).putInt(data).array());

        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
            return null;
        }
        // Return formatted byte array.
        return out.toByteArray();
    }


    /**
     * Converts a short value to a byte[] of two bytes.
     * @param data - the short value to convert
     * @return - a byte[] two bytes long
     */
    private static byte[] shortToByte(final short data) {

        // The capacity of 4 is only a starting size. toByteArray returns just the 2 bytes written.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(4);

        try
        {
            // Big-endian two-byte form. For example, 300 is sent as 0x01 0x2C. The stream's
            // initial capacity is 4, but only these 2 bytes are written, so the result is always 2
            // bytes long.
            out.write(ByteBuffer.allocate(2).putShort(data).array());

        }
        catch (final IOException ioe)
        {
            ioe.printStackTrace();
            return null;
        }
        // Return formatted byte array.
        return out.toByteArray();
    }


    /**
     * Converts a boolean to a byte[] of length one
     * @param data - the boolean value to convert
     * @return - a byte[] holding TRUE or FALSE
     */
    private static byte[] booleanToByte(final boolean data) {
        // Every boolean setting is sent as a one-byte payload of 1 or 0, so the frame is 11 bytes.
        return new byte[]{data ? TRUE : FALSE};
    }

    /*========================================================================*/

    /**
     * All commands associated with the BROADCAST address.
     */
    public static final class BROADCAST
    {
        /**************************************************************************
         * General Commands
         **************************************************************************/

        // Main Address = 1; Sub-address = 0
        private static final int BROADCAST_ADDRESS = 1;
        /**
         * Together with address 1, this marks a frame for every device at once. These two values
         * are fixed and not taken from callers.
         */
        private static final int BROADCAST_SUBADDRESS = 0;
        private static final class COMMANDS
        {
            /**
             * Each address group numbers its own commands. START is 1 here but 2 under MAIN, so
             * the same action is sent with different command bytes depending on the group.
             */
            private static final byte START = (byte) 1;

            private static final byte STOP = (byte) 2;

            private static final byte PAUSE = (byte) 3;

            private static final byte ASSIGN_ADDRESS = (byte) 4;

            private static final byte ENABLE_GRAFFIK_MODE = (byte) 5;
        }

        /**
         * start()
         * Starts all motors on all devices at once.
         * @return - a byte[] which embodies the command
         */
        public static byte[] start(){

            // A broadcast command with no data, so the frame is the 10-byte header only.
            return format(BROADCAST_ADDRESS, BROADCAST_SUBADDRESS, COMMANDS.START, null);
        }

        /**
         * stop()
         * Stops all motors on all devices at once.
         * @return - a byte[] which embodies the command
         */
        public static byte[] stop(){

            return format(BROADCAST_ADDRESS, BROADCAST_SUBADDRESS, COMMANDS.STOP, null);
        }

        /**
         * pause()
         * Pauses all motors on all devices at once.
         * @return - a byte[] which embodies the command
         */
        public static byte[] pause(){

            return format(BROADCAST_ADDRESS, BROADCAST_SUBADDRESS, COMMANDS.PAUSE, null);
        }


        /**
         * assignAddress()
         * Assign a unique address to this device.
         * @param address - must be 2 - 255
         * @return - a byte[] which embodies the command
         */
        public static byte[] assignAddress(final short address){
            // The accepted range is 2-255. Lower values are rejected before any frame is built,
            // and the upper bound keeps the address inside one unsigned byte.
            if(address < 2 || address > UNSIGNED_BYTE_MAX){
                throw new RuntimeException("New address must be between 2 and " + UNSIGNED_BYTE_MAX + '.');
            }
            // Unlike MAIN.deviceAddress, this sends the address as two big-endian bytes, so 10
            // goes out as 0x00 0x0A with a length byte of 2.
            return format(BROADCAST_ADDRESS, BROADCAST_SUBADDRESS, COMMANDS.ASSIGN_ADDRESS, shortToByte(address));
        }

        /**
         * enableGraffikMode()
         * This will enable every motor for graffik mode in one shot.
         * @return - a byte[] which embodies the command
         */
        public static byte[] enableGraffikMode(){

            // Like start, stop and pause, this carries no payload. It goes to every device through
            // the broadcast address.
            return format(BROADCAST_ADDRESS, BROADCAST_SUBADDRESS, COMMANDS.ENABLE_GRAFFIK_MODE, null);
        }

        // prevent instantiation
        private BROADCAST(){}
    }

    /*========================================================================*/

    public static final class CAMERA
    {
        /**************************************************************************
         * General Commands
         **************************************************************************/
        private static final class COMMANDS
        {
            private static final byte NOOP               = (byte) 0,
                    RESERVED         = (byte) 1,
                    CAMERA_ENABLE    = (byte) 2,
                    EXPOSE_NOW       = (byte) 3,
                    TRIGGER_TIME     = (byte) 4,
                    FOCUS_TIME       = (byte) 5,
                    MAX_SHOTS        = (byte) 6,
                    EXPOSURE_DELAY   = (byte) 7,
                    FOCUS_WITH_SHUTTER = (byte) 8,
                    MIRROR_UP		 = (byte) 9,
                    INTERVAL		 = 10,
                    CAMERA_TEST_MODE = 11;

            /* Status of Camera functions */
            private static final byte STATUS_CAMERA_ENABLED     = (byte) 100, //used
                    STATUS_EXPOSING_NOW       = 101, //used
                    STATUS_TRIGGER_TIME       = 102, //used
                    STATUS_FOCUS_TIME         = 103, //used
                    STATUS_MAX_SHOTS          = 104, //used
                    STATUS_EXPOSURE_DELAY     = 105, //used
                    STATUS_FOCUS_WITH_SHUTTER = 106, //used
                    STATUS_MIRROR_UP          = 107, //used
                    STATUS_INTERVAL_TIME      = 108, //used
                    STATUS_CURRENT_SHOTS      = 109, //used
                    STATUS_CAMERA_TEST_MODE   = 110;
        }

        /**
         * All camera commands use this fixed subaddress under the caller-supplied main address.
         */
        private static final int CAMERA_SUBADDRESS = 4;

        /**
         * enableCamera()
         * Enables (data = 1) or disables (data = 0) the camera controls.
         * @param enable - true = enable the camera false = disable the camera
         * @return - a byte[] which embodies the command
         */
        public static byte[] enableCamera(final int address, final boolean enable){

            return format(address, CAMERA_SUBADDRESS, COMMANDS.CAMERA_ENABLE, booleanToByte(enable));
        }

        /**
         * exposeNow()
         * Takes the shot.
         * @return - a byte[] which embodies the command
         */
        public static byte[] exposeNow(final int address){

            return format(address, CAMERA_SUBADDRESS, COMMANDS.EXPOSE_NOW, null);
        }

        /**
         * triggerTime()
         * The length of time to trigger the camera.
         * @param triggerTime - time to trigger the camera, sent as an unsigned 32 bit value
         * @return - a byte[] which embodies the command
         */
        public static byte[] triggerTime(final int address, final long triggerTime){
            // The range is 0 to 2^32 - 1, and the int cast below keeps the unsigned bit pattern.
            if(triggerTime < 0 || triggerTime > UNSIGNED_INT_MAX){
                throw new RuntimeException("Exposure time must be between 0 and 4,294,967,295");
            }
            // Values above Integer.MAX_VALUE become negative ints, but the four bytes are still
            // the unsigned pattern. For example, 3000000000 becomes -1294967296 and is sent as
            // 0xB2 0xD0 0x5E 0x00.
            return format(address, CAMERA_SUBADDRESS, COMMANDS.TRIGGER_TIME, intToByte((int) triggerTime));
        }

        /**
         * focusTime()
         * The time between trigger2 and exposure.
         * @param focusTime - the time between trigger2 and exposure
         * @return - a byte[] which embodies the command
         */
        public static byte[] focusTime(final int address, final int focusTime){
            // The range 0-65535 is enforced and the value is sent as two big-endian bytes, so
            // 65535 goes out as 0xFF 0xFF.
            if(focusTime < 0 || focusTime > UNSIGNED_SHORT_MAX){
                throw new RuntimeException("Focus time must be between 0 and 65,535");
            }
            return format(address, CAMERA_SUBADDRESS, COMMANDS.FOCUS_TIME, shortToByte((short) focusTime));
        }

        /**
         * maxShots()
         * Maximum number of shots to take.
         * @param maxShots - the maximum number of shots to take
         * @return - a byte[] which embodies the command
         */
        public static byte[] maxShots(final int address, final int maxShots){
            // The same unsigned 16-bit range and two-byte encoding as focusTime.
            if(maxShots < 0 || maxShots > UNSIGNED_SHORT_MAX){
                throw new RuntimeException("Max shots must be between 0 and 65,535");
            }
            return format(address, CAMERA_SUBADDRESS, COMMANDS.MAX_SHOTS, shortToByte((short) maxShots));
        }

        /**
         * exposureDelay()
         * How long to wait before shutter is opened after Trigger1.
         * @param exposureDelay - how long to wait before shutter is opened after trigger1
         * @return - a byte[] which embodies the command
         */
        public static byte[] exposureDelay(final int address, final int exposureDelay){
            // The same unsigned 16-bit range and two-byte encoding as focusTime.
            if(exposureDelay < 0 || exposureDelay > UNSIGNED_SHORT_MAX){
                throw new RuntimeException("Exposure delay must be between 0 and 65,535");
            }
            return format(address, CAMERA_SUBADDRESS, COMMANDS.EXPOSURE_DELAY, shortToByte((short) exposureDelay));
        }

        /**
         * focusWithShutter()
         * Sets whether focus is triggered together with the shutter.
         * @param focusWithShutter - flag to indicate focus / shutter behavior
         * @return - a byte[] which embodies the command
         */
        public static byte[] focusWithShutter(final int address, final boolean focusWithShutter){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.FOCUS_WITH_SHUTTER, booleanToByte(focusWithShutter));
        }

        /**
         * mirrorUp()
         * For modes where camera mirror must be up before trigger.
         * @param enabled - whether to enable or disable mirror up
         * @return - a byte[] which embodies the command
         */
        public static byte[] mirrorUp(final int address, final boolean enabled){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.MIRROR_UP, booleanToByte(enabled));
        }

        /**
         * interval()
         * Sets the interval time between shots.
         * @param intervalTime - gets converted to an unsigned long
         * @return - a byte[] which embodies the command
         */
        public static byte[] interval(final int address, final long intervalTime){
            // The same unsigned 32-bit range and encoding as triggerTime.
            if(intervalTime < 0 || intervalTime > UNSIGNED_INT_MAX){
                throw new RuntimeException("Interval time must be between 0 and 4,294,967,295");
            }
            return format(address, CAMERA_SUBADDRESS, COMMANDS.INTERVAL, intToByte((int) intervalTime));
        }

        /**
         * cameraTestMode()
         * Enables or disables the camera test mode.
         * @param enabled - whether to enable or disable this mode
         * @return - a byte[] which embodies the command
         */
        public static byte[] cameraTestMode(final int address, final boolean enabled){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.CAMERA_TEST_MODE, booleanToByte(enabled));
        }

        /**************************************************************************
         * Commands that will read the status (saved in controller) of the camera
         **************************************************************************/
        /**
         * statusCameraEnabled()
         * Returns whether or not the camera is enabled.
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCameraEnabled(final int address){
            // Status requests carry no data, so each frame is the 10-byte header with a length
            // byte of 0.
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_CAMERA_ENABLED, null);
        }

        /**
         * statusExposingNow()
         * returns whether a camera is active or not active
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusExposingNow(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_EXPOSING_NOW, null);
        }

        /**
         * statusTriggerTime()
         * Returns trigger duration
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusTriggerTime(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_TRIGGER_TIME, null);
        }

        /**
         * statusFocusTime()
         * Returns time between trigger2 and exposure
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusFocusTime(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_FOCUS_TIME, null);
        }

        /**
         * statusMaxShots()
         * Returns the number of maximum shots
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusMaxShots(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_MAX_SHOTS, null);
        }

        /**
         * statusExposureDelay()
         * Returns how long to wait before shutter is opened after trigger1
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusExposureDelay(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_EXPOSURE_DELAY, null);
        }

        /**
         * statusFocusWithShutter()
         * Returns flag to indicates Focus/Shutter behavior
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusFocusWithShutter(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_FOCUS_WITH_SHUTTER, null);
        }

        /**
         * statusMirrorUp()
         * Returns whether or not to enable mirror up
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusMirrorUp(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_MIRROR_UP, null);
        }

        /**
         * statusIntervalTime()
         * Returns the interval time between shots
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusIntervalTime(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_INTERVAL_TIME, null);
        }

        /**
         * statusCurrentShots()
         * Returns the number of shots taken
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCurrentShots(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_CURRENT_SHOTS, null);
        }

        /**
         * statusCameraTestMode()
         * Returns whether the camera test mode is enabled or disabled
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCameraTestMode(final int address){
            return format(address, CAMERA_SUBADDRESS, COMMANDS.STATUS_CAMERA_TEST_MODE, null);
        }

        // Prevent instantiation
        private CAMERA(){}
    }

    /*========================================================================*/

    /**
     * All commands associated with the MAIN address.
     */
    public static final class MAIN
    {
        /**************************************************************************
         * General Commands
         **************************************************************************/
        private static final class COMMANDS
        {
            /**
             * Command bytes in this group are numbered 0-29 plus 50 and 51. The alt input edge and
             * trigger level groups declared alongside hold data values, not command bytes, so
             * their overlapping numbers do not clash.
             */
            private static final byte NOOP                        = (byte) 0,
                    RESERVED                   = (byte) 1,
                    START                      = (byte) 2,
                    PAUSE                      = (byte) 3,
                    STOP                       = (byte) 4,
                    DEBUG_LED                  = (byte) 5,
                    TIMING_MASTER              = (byte) 6,
                    STORED_NAME                = (byte) 7,
                    DEVICE_ADDRESS             = (byte) 8,
                    COMMON_LINE_FOR_STEP_PULSING  = (byte) 9,
                    RETURN_HOME_ALL_MOTORS     = (byte) 10,
                    MOTORS_MAX_STEP_RATE       = (byte) 11,
                    ALT_INPUT_EDGE             = (byte) 12;//see below for values to use

            //settings for alt input edge
            private static final byte ALT_INPUT_EDGE_RISING	    = (byte) 0,
                    ALT_INPUT_EDGE_FALLING		= (byte) 1,
                    ALT_INPUT_EDGE_CHANGE		= (byte) 2;

            private static final byte ALT_IO_MODE				= (byte) 13, 		//Alt ring and tip interaction
                    JOYSTICK_WATCHDOG			= (byte) 14,

            ALT_OUTPUT_BEFORE_SHOT_DELAY_TIME			= (byte) 15,
                    ALT_OUTPUT_AFTER_SHOT_DELAY_TIME		= (byte) 16,
                    ALT_OUTPUT_BEFORE_SHOT_TIME			= (byte) 17,
                    ALT_OUTPUT_AFTER_SHOT_TIME			= (byte) 18;



            //commands for alt trigger level
            private static final byte  ALT_OUTPUT_TRIGGER_LEVEL = (byte) 19,
                    ALT_OUTPUT_TRIGGER_LEVEL_HIGH = (byte) 1,
                    ALT_OUTPUT_TRIGGER_LEVEL_LOW  = (byte) 0;



            //other motor options
            private static final byte MAX_PROGRAM_RUN_TIME		 = (byte) 20,
                    START_PROGRAM_DELAY				= (byte) 21,
                    SMS_CONTINUOUS_PROGRAM_MODE		= (byte) 22,
                    JOYSTICK_MODE			        = (byte) 23,
                    PINGPONG 				        = (byte) 24,
                    SEND_ALL_MOTORS_TO_PROGRAM_START = (byte) 25, // sends all motors to their program start positions
                    SET_PROGRAM_START_HERE 			= (byte) 26, //sets program start location to whatever it is currently
                    SET_PROGRAM_STOP_HERE 			= (byte) 27, //sets program stop location to whatever it is currently
                    SET_FPS							= (byte) 28,				    // Set FPS
                    REVERSE_ALL_MOTOR_START_STOP_POINTS =
                            (byte) 29,	// reverses the start / stop points of all motors

                    SET_GRAFFIK_MODE                = (byte) 50,
                    SET_APP_MODE                    = (byte) 51;

            // Used to get status
            private static final byte STATUS_FIRMWARE_VERSION	 =(byte) 100, 		//used
                    STATUS_RUN_STATUS			 = 	  101, 		//used
                    STATUS_RUN_TIME				 = 	  102, 		//used
                    STATUS_CURRENTLY_EXPOSING	 = 	  103, 		//used
                    STATUS_TIMING_MASTER_VALUE	 = 	  104,		//used
                    STATUS_NAME					 = 	  105, 		//used
                    STATUS_MOTORS_MAX_STEP_RATE	 = 	  106, 		//used
                    STATUS_VOLTAGE_READING		 = 	  107, 		//used
                    STATUS_CURRENT_TO_MOTORS	 = 	  108, 		//used
                    STATUS_ALT_INPUT_EDGE		 = 	  109, 		//used
                    STATUS_ALT_IO_MODE			 = 	  110, 		//used
                    STATUS_LIMIT_SWITCH			 = 	  111,		//used
                    STATUS_ALT_OUTPUT_BEFORE_SHOT_DELAY_TIME = 112, //used
                    STATUS_ALT_OUTPUT_AFTER_SHOT_DELAY_TIME = 113, //used
                    STATUS_ALT_OUTPUT_BEFORE_SHOT_TIME = 114, //used
                    STATUS_ALT_OUTPUT_AFTER_SHOT_TIME = 115, //used
                    STATUS_ALT_OUTPUT_TRIGGER_LEVEL = 116,		//used
                    STATUS_START_PROGRAM_DELAY	 = 	  117,		//used
                    STATUS_SMS_CONTINUOUS_PROGRAM_MODE =  118,		//used
                    STATUS_CONTROLLER_POWER_CYCLE =  119,		//used
                    STATUS_JOYSTICK_MODE		 =  120,		//used
                    STATUS_PINGPONG              =  121,	    //used
                    STATUS_JOYSTICK_WATCHDOG     =  122,		//used
                    STATUS_PROGRAM_PERCENT_COMPLETE = 123,			//used
                    STATUS_CHECK_MOTOR_ATTACHMENT = 124,		//used
                    STATUS_TOTAL_PROGRAM_RUN_TIME = 125,		//used
                    STATUS_PROGRAM_COMPLETE = 126,				//used
                    STATUS_FPS                     = 127,		//used - Returns 0 for 30fps, 1 for 24fps, 2 for 25fps
                    STATUS_CHECK_ALL_MOTOR_RUN_STATUS = (byte) 128,		//used
                    STATUS_VALIDATE_PROGRAM = (byte) 129,		//used
                    STATUS_CHECK_SLEEP_STATE_OF_ALL_MOTORS = (byte) 130,	//used
                    STATUS_CHECK_GRAFFIK_MODE = (byte) 150;
        }

        /**
         * Byte values defined for run status. None of the builders in this class take them as
         * input.
         */
        public static final byte RUN_STATUS_STOPPED = (byte) 0;
        public static final byte RUN_STATUS_PAUSED = (byte) 1;
        public static final byte RUN_STATUS_RUNNING = (byte) 2;

        /**
         * These match the values statusFps reports: 0 for 30 fps, 1 for 24 fps, 2 for 25 fps.
         * setFps accepts only these three.
         */
        public static final byte FPS_30 = (byte) 0;
        public static final byte FPS_24 = (byte) 1;
        public static final byte FPS_25 = (byte) 2;

        /**
         * setSmsContinuousProgramMode accepts only these three values.
         */
        public static final byte MODE_SMS = (byte) 0;
        public static final byte MODE_CONTINUOUS = (byte) 1;
        public static final byte MODE_CONTINUOUS_VIDEO = (byte) 2;

        /**
         * This value fills the subaddress slot of the frame, not the address. The caller's address
         * becomes the main address byte, and 0 in the subaddress marks a command for the main
         * unit.
         */
        private static final int MAIN_SUBADDRESS = 0;

        /**
         * start()
         * starts the program.
         * @return - a byte[] which embodies the command
         */
        public static byte[] start(final int address){

            // For address 3, this frame is 0 0 0 0 0 255, then 3, 0, 2 (START), 0 (no data), ten
            // bytes in all.
            return format(address, MAIN_SUBADDRESS, COMMANDS.START, null);
        }

        /**
         * pause()
         * @return - a byte[] which embodies the command
         */
        public static byte[] pause(final int address){

            return format(address, MAIN_SUBADDRESS, COMMANDS.PAUSE, null);
        }

        /**
         * stop()
         * @return - a byte[] which embodies the command
         */
        public static byte[] stop(final int address){

            return format(address, MAIN_SUBADDRESS, COMMANDS.STOP, null);
        }

        /**
         * debugLED()
         * changes the state of the debug led
         * @return - a byte[] which embodies the command
         */
        public static byte[] debugLed(final int address){

            return format(address, MAIN_SUBADDRESS, COMMANDS.DEBUG_LED, null);
        }

        /**
         * timingMaster()
         * @return - a byte[] which embodies the command
         */
        public static byte[] timingMaster(final int address){

            return format(address, MAIN_SUBADDRESS, COMMANDS.TIMING_MASTER, null);
        }

        /**
         * storedName()
         * Sets the name of the controller, sent as 10 bytes with the last byte zero.
         * @return - a byte[] which embodies the command
         */
        public static byte[] storedName(final int address, final String name){
            // Convert to byte array, truncated to 10 bytes.
            final byte[] nameBytes = name.getBytes();
            // The name field is always exactly 10 bytes. Shorter names are padded with the array's
            // zero initialisation.
            final byte[] data = new byte[10];
            // getBytes() uses the platform default charset, so the byte count can exceed the
            // character count. Truncation at 10 bytes can cut a multi-byte character. A null name
            // throws NullPointerException here, and an empty name sends ten zero bytes.
            System.arraycopy(nameBytes, 0, data, 0, Math.min(data.length, nameBytes.length));
            // ensure last byte is zero (null)
            data[data.length - 1] = 0;
            // Forcing the last byte to 0 leaves room for at most 9 name bytes. For example,
            // "ABCDEFGHIJKL" is sent as "ABCDEFGHI" plus a zero byte, in a frame 20 bytes long.
            return format(address, MAIN_SUBADDRESS, COMMANDS.STORED_NAME, data);
        }

        /**
         * deviceAddress()
         * @return - a byte[] which embodies the command
         */
        public static byte[] deviceAddress(final int address, final short deviceAddress){
            if(deviceAddress < 2 || deviceAddress > UNSIGNED_BYTE_MAX){
                throw new RuntimeException("New address must be between 2 and " + UNSIGNED_BYTE_MAX + '.');
            }
            // Sent as a single byte. The (byte) cast keeps the unsigned pattern for 128-255: 200
            // becomes -56 in Java and 0xC8 on the wire.
            return format(address, MAIN_SUBADDRESS, COMMANDS.DEVICE_ADDRESS, new byte[]{(byte) deviceAddress});
        }

        /**
         * commonLineForStepPulsing()
         * Sets the common line for step pulsing.
         * @param commonLineForStepPulsing - must be 0, 1, or 2
         * @return - a byte[] which embodies the command
         */
        public static byte[] commonLineForStepPulsing(final int address, final byte commonLineForStepPulsing){

            switch(commonLineForStepPulsing){
                case 0:
                case 1:
                case 2:
                    break;
                default:
                    throw new RuntimeException("New value must be 0, 1, or 2");
            }
            return format(address, MAIN_SUBADDRESS, COMMANDS.COMMON_LINE_FOR_STEP_PULSING, new byte[]{commonLineForStepPulsing});

        }

        /**
         * returnHomeAllMotors()
         * Runs all motors to home position.
         * @return - a byte[] which embodies the command
         */
        public static byte[] returnHomeAllMotors(final int address){

            return format(address, MAIN_SUBADDRESS, COMMANDS.RETURN_HOME_ALL_MOTORS, null);
        }

        /**
         * motorsMaxStepRate()
         * @return - a byte[] which embodies the command
         */
        public static byte[] motorsMaxStepRate(final int address, final short motorsMaxStepRate){

            // No range check is made. A short cannot hold values above 32767, so callers wanting
            // 32768-65535 must cast, for example (short) 40000, which is sent as 0x9C 0x40.
            return format(address, MAIN_SUBADDRESS, COMMANDS.MOTORS_MAX_STEP_RATE, shortToByte(motorsMaxStepRate));
        }

        /**
         * altInputEdge()
         * @return - a byte[] which embodies the command
         */
        public static byte[] altInputEdge(final int address, final byte altInputEdge){

            // Accepts only the values 0, 1 and 2 from the edge settings group. Anything else
            // throws before a frame is built.
            if(altInputEdge != COMMANDS.ALT_INPUT_EDGE_RISING &&
                    COMMANDS.ALT_INPUT_EDGE_FALLING != altInputEdge &&
                    COMMANDS.ALT_INPUT_EDGE_CHANGE != altInputEdge ){

                throw new RuntimeException("Alt Input Edge must be Rising, Falling, or Change");
            }
            // return formatted array
            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_INPUT_EDGE, new byte[]{altInputEdge});
        }

        /**
         * altIoMode()
         * Sets the alternate input and output modes of the ring and tip lines.
         *
         * @return - a byte[] which embodies the command
         */
        public static byte[] altIoMode(final int address, final short ring, final short tip){
            // Ring and tip are each checked against 0-255 and sent as one byte each. This fixes
            // the payload at 2 bytes, ring first.
            if(ring < 0 || ring > UNSIGNED_BYTE_MAX){
                throw new RuntimeException("Ring must be between 0 and " + UNSIGNED_BYTE_MAX);
            }
            if(tip < 0 || tip > UNSIGNED_BYTE_MAX){
                throw new RuntimeException("Tip must be between 0 and " + UNSIGNED_BYTE_MAX);
            }
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_IO_MODE, new byte[]{(byte) ring, (byte) tip});
        }

        /**
         * joystickWatchdog()
         * Enables or disables the joystick watchdog supervisor function.
         * @param enable - true to enable, false to disable
         * @return - a byte[] which embodies the command
         */
        public static byte[] joystickWatchdog(final int address, final boolean enable){

            return format(address, MAIN_SUBADDRESS, COMMANDS.JOYSTICK_WATCHDOG, booleanToByte(enable));
        }

        /**
         * altOutputBeforeShotDelayTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] altOutputBeforeShotDelayTime(final int address, final short time){

            // The time is not checked. A negative short is sent in two's complement, so -1 goes
            // out as 0xFF 0xFF.
            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_OUTPUT_BEFORE_SHOT_DELAY_TIME, shortToByte(time));
        }

        /**
         * altOutputAfterShotDelayTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] altOutputAfterShotDelayTime(final int address, final short time){

            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_OUTPUT_AFTER_SHOT_DELAY_TIME, shortToByte(time));
        }

        /**
         * altOutputBeforeShotTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] altOutputBeforeShotTime(final int address, final short time){

            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_OUTPUT_BEFORE_SHOT_TIME, shortToByte(time));
        }

        /**
         * altOutputAfterShotTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] altOutputAfterShotTime(final int address, final short time){

            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_OUTPUT_AFTER_SHOT_TIME, shortToByte(time));
        }

        /**
         * Sets alternate output trigger low, or high.
         *
         * @param triggerLevel - ALT_OUTPUT_TRIGGER_LEVEL_HIGH (1) or ALT_OUTPUT_TRIGGER_LEVEL_LOW (0)
         * @return - a byte[] which embodies the command
         */
        public static byte[] altOutputTriggerLevel(final int address, final byte triggerLevel)
        {
            // Only 0 (low) and 1 (high) are accepted, sent as a single byte.
            if(COMMANDS.ALT_OUTPUT_TRIGGER_LEVEL_HIGH != triggerLevel &&
                    COMMANDS.ALT_OUTPUT_TRIGGER_LEVEL_LOW != triggerLevel){
                throw new RuntimeException("Alt Output Trigger Level must be High or Low");
            }
            return format(address, MAIN_SUBADDRESS, COMMANDS.ALT_OUTPUT_TRIGGER_LEVEL, new byte[]{triggerLevel});
        }

        /**
         * maxProgramRunTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] maxProgramRunTime(final int address, final long time)
        {
            // Unsigned 32-bit range. Checking the long first means an out-of-range value throws
            // instead of wrapping during the int cast.
            if(time < 0 || time > UNSIGNED_INT_MAX){
                throw new RuntimeException("Time must be between 0 and 4,294,967,295");
            }
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.MAX_PROGRAM_RUN_TIME, intToByte((int) time));
        }

        /**
         * startProgramDelay()
         * @return - a byte[] which embodies the command
         */
        public static byte[] startProgramDelay(final int address, final long delay)
        {
            if(delay < 0 || delay > UNSIGNED_INT_MAX){
                throw new RuntimeException("Delay must be between 0 and 4,294,967,295");
            }
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.START_PROGRAM_DELAY, intToByte((int) delay));
        }

        /**
         * smsContinuousProgramMode()
         * @return - a byte[] which embodies the command
         */
        public static byte[] smsContinuousProgramMode(final int address, final byte mode)
        {
            // Only the MODE_ constants 0, 1 and 2 are accepted. The value is sent as one byte.
            if(mode != MODE_SMS && MODE_CONTINUOUS != mode &&
                    MODE_CONTINUOUS_VIDEO != mode){
                throw new RuntimeException("Mode must be SMS or Continuous or Continuous Video");
            }
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.SMS_CONTINUOUS_PROGRAM_MODE, new byte[]{mode});
        }

        /**
         * joystickMode()
         * enable / disable joystick in general
         * @param enabled - enable or disable
         * @return - a byte[] which embodies the command
         */
        public static byte[] joystickMode(final int address, final boolean enabled)
        {
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.JOYSTICK_MODE, booleanToByte(enabled));
        }

        /**
         * pingpong()
         * enable pingpong mode
         * @param enabled - enable or disable
         * @return - a byte[] which embodies the command
         */
        public static byte[] pingpong(final int address, final boolean enabled)
        {
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.PINGPONG, booleanToByte(enabled));
        }

        /**
         * sendAllMotorsToProgramStart()
         * This sends all motors to their program start positions.
         * @return - a byte[] which embodies the command
         */
        public static byte[] sendAllMotorsToProgramStart(final int address)
        {
            return format(address, MAIN_SUBADDRESS, COMMANDS.SEND_ALL_MOTORS_TO_PROGRAM_START, null);
        }

        /**
         * setProgramStartHere()
         * Sets the program start location to the current position.
         * @return - a byte[] which embodies the command
         */
        public static byte[] setProgramStartHere(final int address)
        {
            return format(address, MAIN_SUBADDRESS, COMMANDS.SET_PROGRAM_START_HERE, null);
        }

        /**
         * setProgramStopHere()
         * Sets the program stop location to the current position.
         * @return - a byte[] which embodies the command
         */
        public static byte[] setProgramStopHere(final int address)
        {
            return format(address, MAIN_SUBADDRESS, COMMANDS.SET_PROGRAM_STOP_HERE, null);
        }

        /**
         * setFps()
         * @return - a byte[] which embodies the command
         */
        public static byte[] setFps(final int address, final byte fps)
        {

            // Case labels are the FPS_ constants, so 0 means 30 fps, not the first rate in
            // ascending order.
            switch(fps){
                case FPS_30:
                case FPS_24:
                case FPS_25:
                    break;
                default:
                    throw new RuntimeException("FPS must be FPS_24 or FPS_25 or FPS_30");
            }
            return format(address, MAIN_SUBADDRESS, COMMANDS.SET_FPS, new byte[]{fps});
        }

        /**
         * reverseAllMotorStartStopPoints()
         * @return - a byte[] which embodies the command
         */
        public static byte[] reverseAllMotorStartStopPoints(final int address)
        {
            return format(address, MAIN_SUBADDRESS, COMMANDS.REVERSE_ALL_MOTOR_START_STOP_POINTS, null);
        }

        /**
         * setGraffikMode()
         * Enables or disables graffik mode.
         *
         * @param enabled - enable or disable
         * @return - a byte[] which embodies the command
         */
        public static byte[] setGraffikMode(final int address, final boolean enabled)
        {
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.SET_GRAFFIK_MODE, booleanToByte(enabled));
        }

        /**
         * setAppMode()
         * Enables or disables app mode.
         * @param enabled - enable or disable
         * @return - a byte[] which embodies the command
         */
        public static byte[] setAppMode(final int address, final boolean enabled)
        {
            // return formatted byte array
            return format(address, MAIN_SUBADDRESS, COMMANDS.SET_APP_MODE, booleanToByte(enabled));
        }

        /**************************************************************************
         * Commands that will read the status (saved in controller) of the main programs
         **************************************************************************/

        /**
         * statusFirmwareVersion()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusFirmwareVersion(final int address){
            // Like every status request here, this frame has no payload and a length byte of 0.
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_FIRMWARE_VERSION, null);
        }

        /**
         * statusRunStatus()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusRunStatus(final int address){
            // return array
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_RUN_STATUS, null);
        }

        /**
         * statusRunTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusRunTime(final int address){
            // return array
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_RUN_TIME, null);
        }

        /**
         * statusCurrentlyExposing()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCurrentlyExposing(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CURRENTLY_EXPOSING, null);
        }

        /**
         * statusTimingMasterValue()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusTimingMasterValue(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_TIMING_MASTER_VALUE, null);
        }

        /**
         * statusName()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusName(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_NAME, null);
        }

        /**
         * statusMotorsMaxStepRate()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusMotorsMaxStepRate(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_MOTORS_MAX_STEP_RATE, null);
        }

        /**
         * statusVoltageReading()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusVoltageReading(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_VOLTAGE_READING, null);
        }

        /**
         * statusCurrentToMotors()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCurrentToMotors(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CURRENT_TO_MOTORS, null);
        }

        /**
         * statusAltInputEdge()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltInputEdge(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_INPUT_EDGE, null);
        }

        /**
         * statusAltIoMode()
         * Returns the alternate input and output modes of the ring and tip lines.
         *
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltIoMode(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_IO_MODE, null);
        }

        /**
         * statusLimitSwitch()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusLimitSwitch(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_LIMIT_SWITCH, null);
        }

        /**
         * statusAltOutputBeforeShotDelayTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltOutputBeforeShotDelayTime(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_OUTPUT_BEFORE_SHOT_DELAY_TIME, null);
        }

        /**
         * statusAltOutputAfterShotDelayTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltOutputAfterShotDelayTime(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_OUTPUT_AFTER_SHOT_DELAY_TIME, null);
        }

        /**
         * statusAltOutputBeforeShotTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltOutputBeforeShotTime(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_OUTPUT_BEFORE_SHOT_TIME, null);
        }

        /**
         * statusAltOutputAfterShotTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltOutputAfterShotTime(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_OUTPUT_AFTER_SHOT_TIME, null);
        }

        /**
         * statusAltOutputTriggerLevel()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAltOutputTriggerLevel(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_ALT_OUTPUT_TRIGGER_LEVEL, null);
        }

        /**
         * statusStartProgramDelay()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusStartProgramDelay(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_START_PROGRAM_DELAY, null);
        }

        /**
         * statusSmsContinuousProgramMode()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusSmsContinuousProgramMode(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_SMS_CONTINUOUS_PROGRAM_MODE, null);
        }

        /**
         * statusControllerPowerCycle()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusControllerPowerCycle(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CONTROLLER_POWER_CYCLE, null);
        }

        /**
         * statusJoystickMode()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusJoystickMode(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_JOYSTICK_MODE, null);
        }

        /**
         * statusPingpong()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusPingpong(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_PINGPONG, null);
        }

        /**
         * statusJoystickWatchdog()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusJoystickWatchdog(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_JOYSTICK_WATCHDOG, null);
        }

        /**
         * statusProgramPercentComplete()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusProgramPercentComplete(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_PROGRAM_PERCENT_COMPLETE, null);
        }

        /**
         * statusCheckMotorAttachment()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusCheckMotorAttachment(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CHECK_MOTOR_ATTACHMENT, null);
        }

        /**
         * statusTotalProgramRunTime()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusTotalProgramRunTime(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_TOTAL_PROGRAM_RUN_TIME, null);
        }

        /**
         * statusProgramComplete()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusProgramComplete(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_PROGRAM_COMPLETE, null);
        }

        /**
         * statusFps()
         * Returns 0 for 30fps, 1 for 24fps, 2 for 25fps
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusFps(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_FPS, null);
        }

        /**
         * statusAllMotorRunStatus()
         * This command will return run status of all motors on a particular main address
         *
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusAllMotorRunStatus(final int address){
            // The command constant is (byte) 128, which is -128 in Java. format writes its low 8
            // bits, so the wire byte is still 128.
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CHECK_ALL_MOTOR_RUN_STATUS, null);
        }

        /**
         * statusValidateProgram()
         * This will validate the program.
         *
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusValidateProgram(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_VALIDATE_PROGRAM, null);
        }

        /**
         * statusSleepStateAllMotors()
         * returns the sleep state of all of the motors attached to this main.
         *
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusSleepStateAllMotors(final int address){
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CHECK_SLEEP_STATE_OF_ALL_MOTORS, null);
        }

        /**
         * statusGraffikMode()
         * This will return the enable / disable status of graffik mode
         */
        public static byte[] statusGraffikMode(final int address){
            // The command constant is (byte) 150, which is negative in Java and sent as 150 on the
            // wire.
            return format(address, MAIN_SUBADDRESS, COMMANDS.STATUS_CHECK_GRAFFIK_MODE, null);
        }

        // prevent instantiation
        private MAIN(){}
    }

    /*========================================================================*/

    public static final class MOTOR
    {
        /**************************************************************************
         * General Commands
         **************************************************************************/
        private static final class COMMANDS
        {
            private static final byte NOOP                          = (byte) 0,
                    RESERVED                           = (byte) 1,
                    MOTOR_SLEEP                        = (byte) 2,
                    MOTOR_ENABLE                       = (byte) 3,
                    STOP_MOTOR_NOW            	    = (byte) 4,
                    BACKLASH_STEPS                     = (byte) 5,
                    MICROSTEP_VALUE            	    = (byte) 6,
                    MOTOR_MAX_STEP_SPEED          	= (byte) 7,
                    DIRECTION           		        = (byte) 8,
                    HOME_LIMIT         	        	= (byte) 9,
                    END_LIMIT                   		= (byte) 10,
                    SEND_MOTOR_TO_HOME_LIMIT     	= (byte) 11,
                    SEND_MOTOR_TO_END_LIMIT    		= (byte) 12,
                    CONTINUOUS_SPEED                   = (byte) 13,
                    MOTOR_CONTINUOUS_MOTION_ACCEL_DECEL_RATE        = (byte) 14,
                    MOVE_MOTOR_SIMPLE            		= (byte) 15,//data = direction byte and 4 bytes of steps
                    PROGRAM_START_POINT	= (byte) 16,
                    PROGRAM_STOP_POINT 	= (byte) 17,
                    EASING_MODE  = (byte) 18,//see below for values to use
                    LEAD_IN_SHOTS_TIME                  = 19,
                    TRAVEL_SHOTS_TRAVEL_TIME            = (byte) 20,
                    PROGRAM_ACCEL                  = (byte) 21,
                    PROGRAM_DECEL              = (byte) 22,
                    SEND_MOTOR_TO_PROGRAM_START_POINT  = (byte) 23,
                    SEND_MOTOR_TO_PROGRAM_STOP_POINT   = (byte) 24,
                    LEAD_OUT_SHOTS_TIME		= (byte) 25,
                    UNUSED_RESERVED 		= (byte) 26,
                    RESET_LIMIT_PROGRAM_START_STOP 	= (byte) 27,
                    AUTOSET_PROGRAM_MICROSTEPS = (byte) 28,
                    SET_START_HERE = (byte) 29,//sets program start location to whatever it is currently
                    SET_STOP_HERE = (byte) 30;//sets program stop location to whatever it is currently

            //settings for easing mode
            private static final byte EASING_MODE_LINEAR = (byte) 1,
                    EASING_MODE_QUADRATIC = (byte) 2,
                    EASING_MODE_INVERTED_QUADRATIC = (byte) 3;


            // Used to get status
            private static final byte STATUS_MOTOR_ENABLED			 = (byte) 100, 		//used
                            STATUS_BACKLASH_STEPS	            = 101, 		//used
                            STATUS_MICROSTEP_VALUE			= 102, 		//used
                            STATUS_DIRECTION			 	= 103, 		//used
                            STATUS_MOTOR_MAX_STEP_SPEED		 	= 104, 		//used
                            STATUS_END_LIMIT_POSITION			= 105, 		//used
                            STATUS_CURRENT_MOTOR_POSITION   	= 106,		//used
                            STATUS_MOTOR_RUNNING			  	= 107, 		//used
                            STATUS_CONTINUOUS_SPEED          	= 108, 		//used
                            STATUS_MOTOR_CONTINUOUS_MOTION_ACCEL_DECEL_RATE		= (byte) 109, 		//used
                            STATUS_EASING_MODE	= (byte) 110,//used
                            STATUS_PROGRAM_START_POINT    = (byte) 111, //used
                            STATUS_PROGRAM_STOP_POINT     = (byte) 112, 				//used
                            STATUS_TRAVEL_SHOTS_TRAVEL_TIME 	= (byte) 113, //used
                            STATUS_LEAD_IN_SHOTS_TIME		 	= (byte) 114,				//used
                            STATUS_PROGRAM_ACCEL		    = (byte) 115, 				//used
                            STATUS_PROGRAM_DECEL	        = (byte) 116, 				//used
                            STATUS_MOTOR_SLEEP	= (byte) 117, 				//used
                            STATUS_MOTOR_SPEED_LIMIT = (byte) 118,				//used
                            STATUS_LEAD_OUT_SHOTS_TIME		= (byte) 119;



        }

        /**
         * The only two values accepted wherever a direction byte is sent.
         */
        public static final byte DIRECTION_FORWARD = (byte) 0;
        public static final byte DIRECTION_BACKWARD = (byte) 1;
        /**
         * (byte) 255 is -1 as a Java byte. Any comparison must use a byte, or (byte) 255, because
         * comparing with the int literal 255 never matches.
         */
        public static final byte INVALID_MICROSTEPS_RESULT = (byte) 255;

        /**
         * The subaddress comes straight from the caller for every motor command and is not
         * checked. Only its low 8 bits reach the frame.
         */
        public static byte[] motorSleep(final int address, final int subaddress, final boolean enable)
        {
            return format(address, subaddress, COMMANDS.MOTOR_SLEEP, booleanToByte(enable));
        }

        public static byte[] motorEnable(final int address, final int subaddress, final boolean enable)
        {
            return format(address, subaddress, COMMANDS.MOTOR_ENABLE, booleanToByte(enable));
        }

        public static byte[] stopMotorNow(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.STOP_MOTOR_NOW, null);
        }

        /**
         * The range 0-65535 is enforced and then sent as two bytes. For example, 65535 becomes
         * (short) -1, sent as 0xFF 0xFF.
         */
        public static byte[] backlashSteps(final int address, final int subaddress, final int steps)
        {
            if(steps < 0 || steps > UNSIGNED_SHORT_MAX){
                throw new RuntimeException("Steps must be between 0 and 65,535");
            }
            return format(address, subaddress, COMMANDS.BACKLASH_STEPS, shortToByte((short) steps));
        }

        /**
         * Only 1, 2, 4, 6, 8 and 16 pass. Each is sent as a single byte. Any other value,
         * including 0 and 32, throws before a frame is built.
         */
        public static byte[] microstepValue(final int address, final int subaddress, final byte steps)
        {
            // Valid values are 1, 2, 4, 6, 8, 16
            switch(steps)
            {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 16:
                    break;
                default:
                    throw new RuntimeException("Steps must be one of 1, 2, 4, 6, 8, or 16");
            }
            return format(address, subaddress, COMMANDS.MICROSTEP_VALUE, new byte[]{steps});
        }

        /**
         * The range 0-65535 is enforced and then sent as two big-endian bytes, as with
         * backlashSteps.
         */
        public static byte[] motorMaxStepSpeed(final int address, final int subaddress, final int speed)
        {
            if(speed < 0 || speed > UNSIGNED_SHORT_MAX){
                throw new RuntimeException("Speed must be between 0 and 65,535");
            }
            return format(address, subaddress, COMMANDS.MOTOR_MAX_STEP_SPEED, shortToByte((short) speed));
        }

        public static byte[] direction(final int address, final int subaddress, final byte direction)
        {
            // Valid values are forward (0) and backward (1)
            if(direction != DIRECTION_FORWARD && DIRECTION_BACKWARD != direction){
                throw new RuntimeException("Direction must be forward or backward");
            }
            return format(address, subaddress, COMMANDS.DIRECTION, new byte[]{direction});
        }

        public static byte[] homeLimit(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.HOME_LIMIT, null);
        }

        public static byte[] endLimit(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.END_LIMIT, null);
        }

        public static byte[] sendMotorToHomeLimit(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SEND_MOTOR_TO_HOME_LIMIT, null);
        }

        public static byte[] sendMotorToEndLimit(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SEND_MOTOR_TO_END_LIMIT, null);
        }

        /**
         * No range check is made on the float. NaN and infinities are encoded as their IEEE 754
         * bit patterns like any other value.
         */
        public static byte[] continuousSpeed(final int address, final int subaddress, final float speed)
        {
            return format(address, subaddress, COMMANDS.CONTINUOUS_SPEED, floatToByte(speed));

        }

        /**
         * As with continuousSpeed, the rate is not range-checked and is sent as four big-endian
         * float bytes.
         */
        public static byte[] continuousMotionAccelDecelRate(final int address, final int subaddress, final float rate)
        {
            return format(address, subaddress, COMMANDS.MOTOR_CONTINUOUS_MOTION_ACCEL_DECEL_RATE, floatToByte(rate));

        }

        /**
         * The payload is 5 bytes: the direction byte, then steps as four big-endian bytes. Forward
         * by 1000 steps gives 0x00 0x00 0x00 0x03 0xE8, and the frame is 15 bytes.
         */
        public static byte[] moveMotorSimple(final int address, final int subaddress, final byte direction, final long steps)
        {
            // Direction is validated before steps, so a bad direction is reported even when steps
            // is also out of range.
            if(direction != DIRECTION_FORWARD && DIRECTION_BACKWARD != direction){
                throw new RuntimeException("Direction must be forward or backward");
            }
            if(steps < 0 || steps > UNSIGNED_INT_MAX){
                throw new RuntimeException("Steps must be between 0 and 4,294,967,295");
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream(5);
            try
            {
                data.write(direction);
                // Steps up to 2^32 - 1 pass the check. The int cast keeps the unsigned bit
                // pattern, just as intToByte does.
                data.write(ByteBuffer.allocate(4).putInt((int) steps).array());
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                // If this path is taken, the method returns null without calling format.
                return null;
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.MOVE_MOTOR_SIMPLE, data.toByteArray());
        }

        /**
         * programStartPoint()
         * @return - a byte[] which embodies the command
         */
        public static byte[] programStartPoint(final int address, final int subaddress, final int position)
        {
            // return formatted array
            return format(address, subaddress, COMMANDS.PROGRAM_START_POINT, intToByte(position));
        }

        /**
         * programStopPoint()
         * @return - a byte[] which embodies the command
         */
        public static byte[] programStopPoint(final int address, final int subaddress, final int position)
        {
            // return formatted array
            return format(address, subaddress, COMMANDS.PROGRAM_STOP_POINT, intToByte(position));
        }

        /**
         * easingMode()
         * @return - a byte[] which embodies the command
         */
        public static byte[] easingMode(final int address, final int subaddress, final byte mode)
        {
            // Only 1, 2 and 3 are accepted. 0 is rejected here even though it is a valid value for
            // other settings.
            if(COMMANDS.EASING_MODE_LINEAR != mode &&
                    COMMANDS.EASING_MODE_QUADRATIC != mode &&
                    COMMANDS.EASING_MODE_INVERTED_QUADRATIC != mode){

                throw new RuntimeException("Easing mode must be one of Linear, Quadratic, or Inverted Quadratic");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.EASING_MODE, new byte[]{mode});
        }

        /**
         * The range is 0 to 2^32 - 1. The value is sent as four big-endian bytes after an int cast
         * that keeps the unsigned pattern.
         */
        public static byte[] leadInShotsTime(final int address, final int subaddress, final long shotsTime)
        {
            if(shotsTime < 0 || shotsTime > UNSIGNED_INT_MAX){
                throw new RuntimeException("Shots / Time  must be between 0 and 4,294,967,295");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.LEAD_IN_SHOTS_TIME, intToByte((int) shotsTime));
        }

        public static byte[] travelShotsTravelTime(final int address, final int subaddress, final long shotsTime)
        {
            if(shotsTime < 0 || shotsTime > UNSIGNED_INT_MAX){
                throw new RuntimeException("Shots / Time must be between 0 and 4,294,967,295");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.TRAVEL_SHOTS_TRAVEL_TIME, intToByte((int) shotsTime));
        }


        /**
         * The same unsigned 32-bit range and encoding as leadInShotsTime.
         */
        public static byte[] programAccel(final int address, final int subaddress, final long accel)
        {
            if(accel < 0 || accel > UNSIGNED_INT_MAX){
                throw new RuntimeException("Acceleration must be between 0 and 4,294,967,295");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.PROGRAM_ACCEL, intToByte((int) accel));
        }

        public static byte[] programDecel(final int address, final int subaddress, final long decel)
        {
            if(decel < 0 || decel > UNSIGNED_INT_MAX){
                // The same unsigned 32-bit range and encoding as programAccel.
                throw new RuntimeException("Deceleration must be between 0 and 4,294,967,295");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.PROGRAM_DECEL, intToByte((int) decel));
        }

        public static byte[] sendMotorToProgramStartPoint(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SEND_MOTOR_TO_PROGRAM_START_POINT, null);
        }

        public static byte[] sendMotorToProgramStopPoint(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SEND_MOTOR_TO_PROGRAM_STOP_POINT, null);
        }

        public static byte[] leadOutShotsTime(final int address, final int subaddress, final long shotsTime)
        {
            if(shotsTime < 0 || shotsTime > UNSIGNED_INT_MAX){
                throw new RuntimeException("Shots / Time must be between 0 and 4,294,967,295");
            }
            // return formatted array
            return format(address, subaddress, COMMANDS.LEAD_OUT_SHOTS_TIME, intToByte((int) shotsTime));
        }

        public static byte[] UNUSED(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.UNUSED_RESERVED, null);
        }

        public static byte[] resetLimitProgramStartStop(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.RESET_LIMIT_PROGRAM_START_STOP, null);
        }

        public static byte[] autosetProgramMicrosteps(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.AUTOSET_PROGRAM_MICROSTEPS, null);
        }

        public static byte[] setStartHere(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SET_START_HERE, null);
        }

        public static byte[] setStopHere(final int address, final int subaddress)
        {
            return format(address, subaddress, COMMANDS.SET_STOP_HERE, null);
        }

        /**************************************************************************
         * Commands that will read the status (saved in controller) of the motor
         **************************************************************************/

        /**
         * statusMotorEnabled()
         * @return - a byte[] which embodies the command
         */
        public static byte[] statusMotorEnabled(final int address, final int subaddress){
            // Status requests for motors carry no payload. The caller's subaddress selects which
            // motor answers.
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_ENABLED, null);
        }

        public static byte[] statusBacklashSteps(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_BACKLASH_STEPS, null);
        }

        public static byte[] statusMicrostepValue(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MICROSTEP_VALUE, null);
        }

        public static byte[] statusDirection(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_DIRECTION, null);
        }

        public static byte[] statusMotorMaxStepSpeed(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_MAX_STEP_SPEED, null);
        }

        public static byte[] statusEndLimitPosition(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_END_LIMIT_POSITION, null);
        }

        public static byte[] statusCurrentMotorPosition(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_CURRENT_MOTOR_POSITION, null);
        }

        public static byte[] statusMotorRunning(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_RUNNING, null);
        }

        public static byte[] statusContinuousSpeed(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_CONTINUOUS_SPEED, null);
        }

        public static byte[] statusMotorContinuousMotionAccelDecelRate(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_CONTINUOUS_MOTION_ACCEL_DECEL_RATE, null);
        }

        public static byte[] statusEasingMode(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_EASING_MODE, null);
        }

        public static byte[] statusProgramStartPoint(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_PROGRAM_START_POINT, null);
        }

        public static byte[] statusProgramStopPoint(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_PROGRAM_STOP_POINT, null);
        }

        public static byte[] statusTravelShotsTravelTime(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_TRAVEL_SHOTS_TRAVEL_TIME, null);
        }

        public static byte[] statusLeadInShotsTime(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_LEAD_IN_SHOTS_TIME, null);
        }

        public static byte[] statusProgramAccel(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_PROGRAM_ACCEL, null);
        }

        public static byte[] statusProgramDecel(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_PROGRAM_DECEL, null);
        }

        public static byte[] statusMotorSleep(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_SLEEP, null);
        }

        public static byte[] statusMotorSpeedLimit(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_MOTOR_SPEED_LIMIT, null);
        }

        public static byte[] statusLeadOutShotsTime(final int address, final int subaddress){
            return format(address, subaddress, COMMANDS.STATUS_LEAD_OUT_SHOTS_TIME, null);
        }

        // prevent instantiation
        private MOTOR(){}
    }
}
