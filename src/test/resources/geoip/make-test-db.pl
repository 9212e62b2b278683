#!/usr/bin/perl
# 生成测试用国家数据库(GeoLite2-Country格式)：perl make-test-db.pl test-country.mmdb
# 需要Debian包libmaxmind-db-writer-perl
use strict;
use MaxMind::DB::Writer::Tree;

my %types = (country => 'map', iso_code => 'utf8_string');
my $tree = MaxMind::DB::Writer::Tree->new(
	ip_version => 6,
	record_size => 24,
	database_type => 'GeoLite2-Country',
	languages => ['en'],
	description => { en => 'quademex test country database' },
	remove_reserved_networks => 0,
	map_key_type_callback => sub { $types{ $_[0] } },
);
$tree->insert_network('198.51.100.0/24', { country => { iso_code => 'CN' } });
$tree->insert_network('203.0.113.0/24', { country => { iso_code => 'US' } });
$tree->insert_network('192.0.2.0/24', { country => { iso_code => 'JP' } });
open my $fh, '>:raw', $ARGV[0] or die $!;
$tree->write_tree($fh);
close $fh;
