/*
 * Holds the phone, code and new password posted for a password reset.
 */
package com.meltatec.NSSA.activity

import com.meltatec.NSSA.networks.HashMapNull

class ModifyPasswordRequest : HashMapNull()
