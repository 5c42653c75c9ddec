/*
 * Maps an integer position to a printer control string made of the shared two-byte prefix and a
 * short code. Apart from reading ESCAPE_CHARACTERS on each call it keeps no state, so calls need
 * no particular order.
 */
package com.evvitor.posmobile.bixolon

object EscapeSequence {
    /**
     * Declared var and read at each call, so reassigning it changes the prefix of every later
     * result.
     */
    var ESCAPE_CHARACTERS = String(byteArrayOf(0x1b, 0x7c))

    /**
     * Valid positions run 0 to 33; for 17–24 the digit is position minus 16, for 25–32 position
     * minus 24, e.g. 19 gives prefix + "3hC", 27 gives prefix + "3vC".
     */
    fun getString(selectedPosition: Int): String {
        var str = ""
        when (selectedPosition) {
            //Initialize
            0 -> str = ESCAPE_CHARACTERS + "N"
            //Font
            1 -> str = ESCAPE_CHARACTERS + "aM"
            2 -> str = ESCAPE_CHARACTERS + "bM"
            3 -> str = ESCAPE_CHARACTERS + "cM"
            //Alignment
            4 -> str = ESCAPE_CHARACTERS + "lA"
            5 -> str = ESCAPE_CHARACTERS + "cA"
            6 -> str = ESCAPE_CHARACTERS + "rA"
            //Bold & Underline
            7 -> str = ESCAPE_CHARACTERS + "bC"
            // Each pair in this group differs only by a leading '!' before the code.
            8 -> str = ESCAPE_CHARACTERS + "!bC"
            9 -> str = ESCAPE_CHARACTERS + "uC"
            10 -> str = ESCAPE_CHARACTERS + "!uC"
            11 -> str = ESCAPE_CHARACTERS + "rvC"
            12 -> str = ESCAPE_CHARACTERS + "!rvC"
            //Character
            13 -> str = ESCAPE_CHARACTERS + "1C"
            14 -> str = ESCAPE_CHARACTERS + "2C"
            15 -> str = ESCAPE_CHARACTERS + "3C"
            16 -> str = ESCAPE_CHARACTERS + "4C"
            //Character Enlargement : Height
            17 -> str = ESCAPE_CHARACTERS + "1hC"
            18 -> str = ESCAPE_CHARACTERS + "2hC"
            19 -> str = ESCAPE_CHARACTERS + "3hC"
            20 -> str = ESCAPE_CHARACTERS + "4hC"
            21 -> str = ESCAPE_CHARACTERS + "5hC"
            22 -> str = ESCAPE_CHARACTERS + "6hC"
            23 -> str = ESCAPE_CHARACTERS + "7hC"
            24 -> str = ESCAPE_CHARACTERS + "8hC"
            //Character Enlargement : Vertical
            25 -> str = ESCAPE_CHARACTERS + "1vC"
            26 -> str = ESCAPE_CHARACTERS + "2vC"
            27 -> str = ESCAPE_CHARACTERS + "3vC"
            28 -> str = ESCAPE_CHARACTERS + "4vC"
            29 -> str = ESCAPE_CHARACTERS + "5vC"
            30 -> str = ESCAPE_CHARACTERS + "6vC"
            31 -> str = ESCAPE_CHARACTERS + "7vC"
            32 -> str = ESCAPE_CHARACTERS + "8vC"
            //Others
            33 -> str = ESCAPE_CHARACTERS + "dM"
            else -> {}
        }
        // Negative or out-of-range positions hit the empty else branch and return "".
        return str
    }
}
