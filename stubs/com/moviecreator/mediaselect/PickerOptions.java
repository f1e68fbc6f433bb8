// Stand-in for com.moviecreator.mediaselect.PickerOptions: the media picker's options holder
// (the app sets no options).
package com.moviecreator.mediaselect;

public class PickerOptions {
}
