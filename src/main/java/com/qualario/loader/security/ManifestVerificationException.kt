package com.qualario.loader.security

class ManifestVerificationException(message: String, cause: Throwable? = null) : Exception(message, cause)
