package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The type of a field Audio148177 declares and never uses.
 */
final class I19eHelper
{
}
