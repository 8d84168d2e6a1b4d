// Host platform stand-in.
package com.jetbrains.rd.util.string

interface IPrintable
