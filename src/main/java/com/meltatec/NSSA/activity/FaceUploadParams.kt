/*
 * A subclass of HashMapNull with no members of its own.
 */
package com.meltatec.NSSA.activity

import com.meltatec.NSSA.networks.HashMapNull

class FaceUploadParams : HashMapNull()
