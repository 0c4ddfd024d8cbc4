package com.melveto.mylibrary

object SplitNum {

    /*****
     * @function : int 형을 String으로 변환한다. 세자리를 넘어가는 숫자부터는 첫번째 글자에 알파벳이
     * 들어가게 된다.
     * @ex)0 ~ 9 ---> 00 ~ 09
     * 10 ~ 99 ---> 10 ~ 99
     * 100 ~ 109 ---> A0 ~ A9
     * 110 ~ 119 ---> B0 ~ B9
     * 120 ~ 129 ---> C0 ~ C9
     * .........
     *
     */
    fun splitNum(sn: Int):String{
        // The tens part decides the format: 0 pads to two digits, 1..9 prints as is, and 10 or
        // more becomes a letter.
        var j = sn / 10
        return when{
            j < 1 -> "0$sn"
            j in 1..9 -> "$sn"
            else -> {
                // 10 + 55 = 65 is 'A'. Example: 123 gives j = 12, head 'C', result "C3".
                val head = (j +55).toChar()
                val tail = "" + (sn % 10)
                "$head$tail"
            }
        }
    }

    /*****
     * @return : split_num을 int형으로 변형해서 리턴한다. 변환할 수 없으면 0을 리턴한다.
     */
    fun toInt(split_num: String?): Int {
        var sn: Int
        try {
            // Null or unparsable input lands in the catch and yields 0.
            sn = if (split_num!!.length > 1) {
                val number = split_num[0]
                when {
                    'A' <= number && number < '['  -> {
                        var tail = split_num.substring(1)
                        // Reverses splitNum: "C3" gives (2 * 10) + 100 + 3 = 123. Only 'A'..'Z'
                        // are decoded, since '[' follows 'Z'.
                        val temp = number.code - 65
                        val head = (temp * 10) + 100
                        head + tail.toInt()
                    }
                    else -> split_num.toInt()

                }
            } else {
                split_num.toInt()
            }
        } catch (e: Exception) {
            sn = 0
        }
        return sn
    }

}
