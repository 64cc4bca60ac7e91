#!/usr/bin/perl
# 把 AAR 里的资源改成 Debian 的 aapt 1（API 29 的 framework-res）认得的写法。
# 用法：fixres.pl <框架属性清单> <宏清单> <补声明的 attrs.xml> <资源文件…>
# 框架缺的属性：declare-styleable 里改名为 android_X 并在补声明文件里声明一次；别处的删掉。
use strict;
use warnings;

my ($fwList, $macroList, $extraAttrs, @files) = @ARGV;
my %fw;
open(my $fh, '<', $fwList) or die "$fwList: $!";
while (<$fh>) { chomp; $fw{$_} = 1; }
close $fh;
my %macro;
open($fh, '<', $macroList) or die "$macroList: $!";
while (<$fh>) { chomp; my ($k, $v) = split /\t/, $_, 2; $macro{$k} = $v; }
close $fh;
my %renamed;

for my $f (@files) {
    local $/;
    open(my $in, '<', $f) or die "$f: $!";
    my $x = <$in>;
    close $in;
    my $orig = $x;
    # 2. 宏：去掉定义，引用换成值
    $x =~ s{<macro\b[^>]*>.*?</macro>\s*}{}gs;
    $x =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge;
    # 1. <id name="x"/>
    $x =~ s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    $x =~ s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    # 7. 百分数的 dimen
    $x =~ s{<dimen\s+name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    # 6. android: 属性不带 format
    $x =~ s{<attr\b([^>]*?)\sformat="[^"]*"([^>]*?\sname="android:[^"]+")}{<attr$1$2}g;
    $x =~ s{<attr\b([^>]*?\sname="android:[^"]+")([^>]*?)\sformat="[^"]*"}{<attr$1$2}g;
    # 5 和 8：declare-styleable 里的重复 attr、框架缺的 attr
    $x =~ s{(<declare-styleable\b.*?</declare-styleable>)}{styleable($1)}gse;
    # 8. 样式里框架缺的 item、元素上框架缺的属性
    $x =~ s{\s*<item\s+name="android:(\w+)"[^>]*?(?:/>|>.*?</item>)}{$fw{$1} ? $& : ''}gse;
    $x =~ s{\s+android:(\w+)="[^"]*"}{$fw{$1} || $1 eq 'xmlns' ? $& : ''}ge;
    # 4. 布局和菜单里的 @id/
    $x =~ s{"\@id/}{"\@+id/}g if $f =~ m{/(layout|menu)[^/]*/};
    next if $x eq $orig;
    open(my $out, '>', $f) or die "$f: $!";
    print $out $x;
    close $out;
}

open(my $ea, '>>', $extraAttrs) or die "$extraAttrs: $!";
print $ea qq{    <attr name="android_$_" format="reference|string|integer|boolean|color|float|dimension|fraction"/>\n}
    for sort keys %renamed;
close $ea;

sub styleable {
    my ($block) = @_;
    my %seen;
    $block =~ s{(\s*)<attr\s+name="([^"]+)"([^>]*?)(/>|>.*?</attr>)}{
        my ($ws, $name, $rest, $tail) = ($1, $2, $3, $4);
        if ($seen{$name}++) { '' }
        elsif ($name =~ /^android:(\w+)$/ && !$fw{$1}) {
            $renamed{$1} = 1;
            qq{$ws<attr name="android_$1"/>};
        }
        else { "$ws<attr name=\"$name\"$rest$tail" }
    }gse;
    return $block;
}
